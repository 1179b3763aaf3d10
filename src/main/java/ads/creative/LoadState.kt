package ads.creative

/** Where a fullscreen ad is in its life: None → Loading → LoadSuccess/LoadFailure → Showing → Destroyed. */
enum class LoadState {
    None,
    Loading,
    LoadSuccess,
    LoadFailure,
    Showing,
    Destroyed,
}
