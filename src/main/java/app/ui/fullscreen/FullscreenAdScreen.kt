/*
 * Renders a fullscreen ad from the screen state of a FullscreenAdInstance, drawing an active scene
 * layer and an overlay scene layer inside a box filled with the state's background color. The
 * active layer cross-fades over one second when its scene index changes, and is blurred when the
 * style is Blurred. The overlay appears and disappears without animation. Both layers look up
 * scenes by index in the instance's scene list. They pass each scene to a shared drawer that
 * forwards app foreground and background events and picks a screen by the scene's type.
 */
package app.ui.fullscreen

import app.fullscreen.state.BackgroundStyle
import app.ui.modifier.clickable
import app.fullscreen.scene.AdViewModel
import app.fullscreen.scene.FullscreenAdInstance
import app.fullscreen.scene.FullscreenHtmlViewModel
import app.fullscreen.scene.VideoScene
import app.fullscreen.scene.VideoSceneDelegate
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.ui.lifecycle.lifecycleEffect

@Composable
fun FullscreenAdScreen(viewModel: FullscreenAdInstance, modifier: Modifier = Modifier) {
	// Recomposes whenever the instance publishes new screen state.
	val screenState by viewModel.screenStateFlow.collectAsState()

	Box(
		modifier = modifier
			.fillMaxSize()
			.background(screenState.backgroundColor),
		contentAlignment = Alignment.Center
	) {
		ActiveSceneLayer(
			instance = viewModel,
			sceneIndex = screenState.sceneIndex,
			style = screenState.style,
			backgroundColor = screenState.backgroundColor
		)
		// Declared after the active layer, so the Box draws it on top.
		OverlaySceneLayer(instance = viewModel, sceneIndex = screenState.overlayIndex)
	}
}

@Composable
private fun ActiveSceneLayer(
	instance: FullscreenAdInstance,
	sceneIndex: Int?,
	style: BackgroundStyle,
	backgroundColor: Color
) {
	// The blur goes on the whole animated container, so both the incoming and outgoing scenes are
	// blurred during a fade.
	val blurModifier = if (style == BackgroundStyle.Blurred) {
		Modifier.blur(12.dp)
	} else {
		Modifier
	}

	// When the index becomes null, the old scene fades out and nothing replaces it, because find
	// returns null.
	AnimatedContent(
		targetState = sceneIndex,
		modifier = Modifier.fillMaxSize().then(blurModifier),
		transitionSpec = { fadeIn(tween(1000)).togetherWith(fadeOut(tween(1000))) },
		label = ""
	) {
		// Uses the content's own target index rather than sceneIndex, so the outgoing scene keeps
		// resolving to itself while it fades.
		val scene = instance.find(it)
		if (scene != null) {
			drawScene(scene, Modifier.fillMaxSize().background(backgroundColor))
		}
	}
}

@Composable
private fun OverlaySceneLayer(instance: FullscreenAdInstance, sceneIndex: Int?) {
	val scene = instance.find(sceneIndex)
	if (scene != null) {
		drawScene(scene, modifier = Modifier.fillMaxSize())
	}
}

@Composable
private fun drawScene(scene: AdViewModel, modifier: Modifier) {
	// Lifecycle resume and pause reach the scene as foreground and background calls; the third
	// callback does nothing.
	lifecycleEffect(
		onResume = { scene.onAppForeground() },
		onPause = { scene.onAppBackground() },
		{}
	)

	Box(
		modifier = clickable(modifier),
		contentAlignment = Alignment.Center
	) {
		// The first matching branch wins, and a scene of none of these types leaves the box empty.
		when (scene) {
			is FullscreenHtmlViewModel -> FullscreenAdHtmlScreen(scene)
			is VideoSceneDelegate -> FullscreenAdVideoScreen(scene)
			is VideoScene -> VideoSceneScreen(scene)
		}
	}
}

// Scene at the given index, or null when there is no index or it is out of range.
private fun FullscreenAdInstance.find(sceneIndex: Int?): AdViewModel? {
	if (sceneIndex != null) {
		return scenes.getOrNull(sceneIndex)
	}
	return null
}
