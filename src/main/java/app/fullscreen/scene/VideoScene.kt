package app.fullscreen.scene

import app.fullscreen.state.AdSceneState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** An image scene: the scene's controller and the UI state it writes. */
internal class VideoScene(
    delegate: SceneController,
    sceneState: MutableStateFlow<AdSceneState>,
) : AdViewModel(delegate, sceneState) {
    val uiState: StateFlow<AdSceneState> = sceneState.asStateFlow()
}
