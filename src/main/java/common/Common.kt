package common

import kotlinx.serialization.json.Json

/** The component's JSON codec for ad requests and responses. */
class JsonConverter(val json: Json)

/** Ad data that the publisher hands in beside the SDK's own (read by the privacy repository). */
interface AdDataProvider

class AdDataProviderImpl : AdDataProvider
