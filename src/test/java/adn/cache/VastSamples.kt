package adn.cache

/** VAST documents for the load tests: an inline video with an end card, and a wrapper. */
object VastSamples {
    fun inline(video: String = "https://cdn.test/video.mp4", endCard: String = "https://cdn.test/end.png") = """
        <VAST version="4.1"><Ad id="ad-1"><InLine>
          <Error>https://t.test/error</Error>
          <Impression>https://t.test/imp</Impression>
          <Creatives>
            <Creative adId="video-1" sequence="1"><Linear>
              <Duration>00:00:15.000</Duration>
              <TrackingEvents>
                <Tracking event="start">https://t.test/start</Tracking>
                <Tracking event="progress" offset="00:00:05">https://t.test/5s</Tracking>
              </TrackingEvents>
              <VideoClicks>
                <ClickThrough>https://store.test/app</ClickThrough>
                <ClickTracking>https://t.test/click</ClickTracking>
              </VideoClicks>
              <MediaFiles><MediaFile delivery="progressive" type="video/mp4">$video</MediaFile></MediaFiles>
            </Linear></Creative>
            <Creative adId="end-1" sequence="2"><CompanionAds>
              <Companion id="end" renderingMode="end-card">
                <StaticResource creativeType="image/png">$endCard</StaticResource>
                <CompanionClickThrough>https://store.test/app</CompanionClickThrough>
              </Companion>
            </CompanionAds></Creative>
          </Creatives>
          <Extensions><Extension type="adn"><sceneClose>https://t.test/scene-close</sceneClose></Extension></Extensions>
        </InLine></Ad></VAST>
    """.trimIndent()

    val INLINE = inline()

    /** A wrapper whose impression is [tracker] and whose linear creative adds [tracker]/start. */
    fun wrapper(next: String, tracker: String) = """
        <VAST version="4.1"><Ad><Wrapper>
          <VASTAdTagURI>$next</VASTAdTagURI>
          <Impression>$tracker</Impression>
          <Creatives><Creative><Linear><TrackingEvents>
            <Tracking event="start">$tracker/start</Tracking>
          </TrackingEvents></Linear></Creative></Creatives>
        </Wrapper></Ad></VAST>
    """.trimIndent()
}
