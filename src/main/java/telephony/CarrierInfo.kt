package telephony

/** The mobile network operator: its name, and MCC and MNC when the operator code gives them. */
data class CarrierInfo(val name: String, val mcc: Int?, val mnc: Int?) {
    companion object {
        fun empty(): CarrierInfo = CarrierInfo("", null, null)
    }
}
