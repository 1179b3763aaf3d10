package app.config

/** What the publisher sets on the SDK: TCF mode, auto init and self-attribution tracking. */
class SdkParameters(
    tcfMode: TcfMode = TcfMode.Automatic,
    val isAutoInitEnabled: Boolean = false,
) {
    var tcfMode: TcfMode = tcfMode
        private set
    private var selfAttributionTracking = true

    fun updateTcfMode(mode: TcfMode) {
        tcfMode = mode
    }

    fun setSelfAttributionTracking(enabled: Boolean) {
        selfAttributionTracking = enabled
    }
}
