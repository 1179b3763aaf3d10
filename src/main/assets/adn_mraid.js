// The MRAID API for ads in the SDK's web view. Calls reach the SDK as navigations to
// mraid://<call>; the page's load is reported as mraid://load-success or mraid://load-error.
(function () {
  var state = 'loading';
  var listeners = {};

  function call(command, params) {
    window.location.href = 'mraid://' + command + (params ? '?' + params : '');
  }

  function fire(event, args) {
    (listeners[event] || []).slice().forEach(function (listener) {
      listener.apply(null, args || []);
    });
  }

  window.mraid = {
    getVersion: function () { return '3.0'; },
    getState: function () { return state; },
    getPlacementType: function () {
      var bridge = window.ADNPlayableAnalytics;
      return bridge ? bridge.placementType() : 'interstitial';
    },
    isViewable: function () { return state === 'default'; },
    addEventListener: function (event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
    },
    removeEventListener: function (event, listener) {
      listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
    },
    open: function (url) { call('open', 'url=' + encodeURIComponent(url)); },
    close: function () { call('close'); }
  };

  window.addEventListener('error', function (event) {
    call('load-error', 'error=' + encodeURIComponent(event.message || 'error'));
  });

  window.addEventListener('load', function () {
    state = 'default';
    fire('ready');
    fire('stateChange', [state]);
    fire('viewableChange', [true]);
    call('load-success');
  });
})();
