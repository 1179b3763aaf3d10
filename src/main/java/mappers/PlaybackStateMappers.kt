package mappers

import ads.creative.AdAssetContainer
import ads.creative.VideoSource
import playback.VideoPlaybackState

/** A cached video plays from its file, any other streams from its URL; it starts hidden and muted. */
fun initialPlaybackState(video: AdAssetContainer.AdAsset.Video): VideoPlaybackState =
    VideoPlaybackState(source = video.resource.path?.let { VideoSource.Local(it) } ?: VideoSource.Remote(video.url))
