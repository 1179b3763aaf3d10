/*
 * Converts FullscreenAd.MRAID to and from a JSON object with twenty keys. The constructor asks
 * joshi for one adapter per value type. fromJson sends each key's value to one of these adapters
 * by the index selectName returns from options, and keeps the results in nullable locals until
 * endObject. It then checks the required ones and builds the MRAID. toJson writes all twenty keys
 * in the same order as options. Nested values such as Auction, Campaign and InstallPrompt are read
 * by whatever adapters joshi supplies for those types, so those adapters' own rules apply inside
 * this object.
 */
package io.privonor.wave.dsp.domain.fullscreen

import collections.NoAnnotations
import io.privonor.wave.ad.AdType
import io.privonor.wave.dsp.domain.AdResponseExtraValue
import io.privonor.wave.dsp.domain.Auction
import io.privonor.wave.dsp.domain.Campaign
import io.privonor.wave.dsp.domain.Experiment
import io.privonor.wave.dsp.domain.TestUser
import io.privonor.wave.JsonReader
import io.privonor.wave.JsonWriter
import io.privonor.wave.Moshi
import io.privonor.wave.TypeAdapter
import io.privonor.wave.Types
import io.privonor.wave.Util

class FullscreenAd_MRAIDJsonAdapter(
    joshi: Moshi
) : TypeAdapter<FullscreenAd.MRAID>() {
    /**
     * A key's position in this list is the index matched in fromJson's when, from id at 0 to
     * rewardAmount at 19. Inserting a name shifts every later branch, so the list and the branches
     * must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.Companion.of(
        "id", "type", "placementId", "bidderName", "auction", "experiment", "experiments", "campaign",
        "testUser", "isPrivonor", "responseExtras", "privonorViewUrl", "privonorClickUrl", "impressionTrackers",
        "payloadIdentifier", "isOmEnabled", "uiOptions", "installPrompt", "expiry", "rewardAmount",
    )

    /**
     * Shared by id, placementId, bidderName and payloadIdentifier, and each of them is read with a
     * null check.
     */
    private val stringAdapter: TypeAdapter<String> =
        joshi.adapter(String::class.java, NoAnnotations.emptySet(), "id")

    private val adTypeAdapter: TypeAdapter<AdType> =
        joshi.adapter(AdType::class.java, NoAnnotations.emptySet(), "type")

    private val auctionAdapter: TypeAdapter<Auction> =
        joshi.adapter(Auction::class.java, NoAnnotations.emptySet(), "auction")

    private val experimentAdapter: TypeAdapter<Experiment> =
        joshi.adapter(Experiment::class.java, NoAnnotations.emptySet(), "experiment")

    /**
     * Types.newParameterizedType builds the full List<Experiment> type, so joshi looks up an
     * adapter for the list's elements and not for a raw List.
     */
    private val experimentsAdapter: TypeAdapter<List<Experiment>> =
        joshi.adapter(Types.newParameterizedType(List::class.java, Experiment::class.java),
            NoAnnotations.emptySet(), "experiments")

    private val campaignAdapter: TypeAdapter<Campaign> =
        joshi.adapter(Campaign::class.java, NoAnnotations.emptySet(), "campaign")

    private val testUserAdapter: TypeAdapter<TestUser> =
        joshi.adapter(TestUser::class.java, NoAnnotations.emptySet(), "testUser")

    /**
     * Reused for both isPrivonor and isOmEnabled.
     */
    private val booleanAdapter: TypeAdapter<Boolean> =
        joshi.adapter(Boolean::class.java, NoAnnotations.emptySet(), "isPrivonor")

    /**
     * The map type is built the same way, with String keys and AdResponseExtraValue values, so
     * each value in responseExtras goes through that value type's adapter.
     */
    private val responseExtrasAdapter: TypeAdapter<Map<String, AdResponseExtraValue>> =
        joshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, AdResponseExtraValue::class.java),
            NoAnnotations.emptySet(), "responseExtras")

    /**
     * Same String type as stringAdapter, but its results are taken without a null check, so
     * privonorViewUrl and privonorClickUrl may end up null.
     */
    private val urlAdapter: TypeAdapter<String> =
        joshi.adapter(String::class.java, NoAnnotations.emptySet(), "privonorViewUrl")

    /**
     * Used only for impressionTrackers. A null list fails at once, but the elements are left to
     * the list adapter.
     */
    private val stringListAdapter: TypeAdapter<List<String>> =
        joshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            NoAnnotations.emptySet(), "impressionTrackers")

    private val uiOptionsAdapter: TypeAdapter<UIOptions> =
        joshi.adapter(UIOptions::class.java, NoAnnotations.emptySet(), "uiOptions")

    private val installPromptAdapter: TypeAdapter<FullscreenAd.InstallPrompt> =
        joshi.adapter(FullscreenAd.InstallPrompt::class.java, NoAnnotations.emptySet(), "installPrompt")

    /**
     * javaObjectType asks for the boxed Integer class instead of primitive int, which matches the
     * nullable expiry value this adapter reads and writes.
     */
    private val expiryAdapter: TypeAdapter<Int> =
        joshi.adapter(Int::class.javaObjectType, NoAnnotations.emptySet(), "expiry")

    /**
     * Asks for the boxed Float class for the same reason, since rewardAmount may be null.
     */
    private val rewardAmountAdapter: TypeAdapter<Float> =
        joshi.adapter(Float::class.javaObjectType, NoAnnotations.emptySet(), "rewardAmount")

    /**
     * Twelve keys are required: id, type, placementId, bidderName, auction, experiment, campaign,
     * testUser, isPrivonor, impressionTrackers, payloadIdentifier and isOmEnabled. An explicit null
     * fails while reading, and absence fails after the object ends. The other eight accept both
     * and yield null.
     */
    override fun fromJson(reader: JsonReader): FullscreenAd.MRAID {
        // Every local starts as null, so after the loop a null means the key was absent or, for an
        // optional key, was sent as JSON null.
        var id: String? = null
        var type: AdType? = null
        var placementId: String? = null
        var bidderName: String? = null
        var auction: Auction? = null
        var experiment: Experiment? = null
        var experiments: List<Experiment>? = null
        var campaign: Campaign? = null
        var testUser: TestUser? = null
        var isPrivonor: Boolean? = null
        var responseExtras: Map<String, AdResponseExtraValue>? = null
        var privonorViewUrl: String? = null
        var privonorClickUrl: String? = null
        var impressionTrackers: List<String>? = null
        var payloadIdentifier: String? = null
        var isOmEnabled: Boolean? = null
        var uiOptions: UIOptions? = null
        var installPrompt: FullscreenAd.InstallPrompt? = null
        var expiry: Int? = null
        var rewardAmount: Float? = null
        reader.beginObject()
        // Keys may arrive in any order. If a key is repeated, the later value replaces the earlier
        // one, including replacing a value with null for an optional key.
        while (reader.hasNext()) {
            // An unknown key returns -1 and is skipped together with its whole value, nested
            // objects included.
            when (reader.selectName(this.options)) {
                0 -> id = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> type = this.adTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                2 -> placementId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("placementId", "placementId", reader)
                3 -> bidderName = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bidderName", "bidderName", reader)
                4 -> auction = this.auctionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("auction", "auction", reader)
                5 -> experiment = this.experimentAdapter.fromJson(reader) ?: throw Util.unexpectedNull("experiment", "experiment", reader)
                6 -> experiments = this.experimentsAdapter.fromJson(reader)
                7 -> campaign = this.campaignAdapter.fromJson(reader) ?: throw Util.unexpectedNull("campaign", "campaign", reader)
                8 -> testUser = this.testUserAdapter.fromJson(reader) ?: throw Util.unexpectedNull("testUser", "testUser", reader)
                9 -> isPrivonor = this.booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isPrivonor", "isPrivonor", reader)
                10 -> responseExtras = this.responseExtrasAdapter.fromJson(reader)
                // Both URLs share urlAdapter and are stored without any check, unlike the required
                // strings read through stringAdapter.
                11 -> privonorViewUrl = this.urlAdapter.fromJson(reader)
                12 -> privonorClickUrl = this.urlAdapter.fromJson(reader)
                13 -> impressionTrackers = this.stringListAdapter.fromJson(reader) ?: throw Util.unexpectedNull("impressionTrackers", "impressionTrackers", reader)
                14 -> payloadIdentifier = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("payloadIdentifier", "payloadIdentifier", reader)
                15 -> isOmEnabled = this.booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isOmEnabled", "isOmEnabled", reader)
                16 -> uiOptions = this.uiOptionsAdapter.fromJson(reader)
                // installPrompt is optional here, even though an InstallPrompt object that is
                // present may still fail inside its own adapter if one of its keys is missing.
                17 -> installPrompt = this.installPromptAdapter.fromJson(reader)
                18 -> expiry = this.expiryAdapter.fromJson(reader)
                19 -> rewardAmount = this.rewardAmountAdapter.fromJson(reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // The required checks run in the order the arguments are written. So an object lacking
        // both type and isOmEnabled fails on type, and the message names only that first missing
        // key.
        return FullscreenAd.MRAID(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader),
            placementId = placementId ?: throw Util.missingProperty("placementId", "placementId", reader),
            bidderName = bidderName ?: throw Util.missingProperty("bidderName", "bidderName", reader),
            auction = auction ?: throw Util.missingProperty("auction", "auction", reader),
            experiment = experiment ?: throw Util.missingProperty("experiment", "experiment", reader),
            experiments = experiments,
            campaign = campaign ?: throw Util.missingProperty("campaign", "campaign", reader),
            testUser = testUser ?: throw Util.missingProperty("testUser", "testUser", reader),
            isPrivonor = isPrivonor ?: throw Util.missingProperty("isPrivonor", "isPrivonor", reader),
            responseExtras = responseExtras,
            privonorViewUrl = privonorViewUrl,
            privonorClickUrl = privonorClickUrl,
            impressionTrackers = impressionTrackers ?: throw Util.missingProperty("impressionTrackers", "impressionTrackers", reader),
            payloadIdentifier = payloadIdentifier ?: throw Util.missingProperty("payloadIdentifier", "payloadIdentifier", reader),
            isOmEnabled = isOmEnabled ?: throw Util.missingProperty("isOmEnabled", "isOmEnabled", reader),
            uiOptions = uiOptions,
            installPrompt = installPrompt,
            expiry = expiry,
            rewardAmount = rewardAmount,
        )
    }

    /**
     * Writing is not symmetric with reading: an MRAID holding null in optional fields is still
     * written key by key.
     */
    override fun toJson(writer: JsonWriter, value: FullscreenAd.MRAID?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written, including the optional ones. A null optional field is passed to
        // its adapter as it is, and the key is never dropped.
        writer.beginObject()
        writer.name("id")
        this.stringAdapter.toJson(writer, value.id)
        writer.name("type")
        this.adTypeAdapter.toJson(writer, value.type)
        writer.name("placementId")
        this.stringAdapter.toJson(writer, value.placementId)
        writer.name("bidderName")
        this.stringAdapter.toJson(writer, value.bidderName)
        writer.name("auction")
        this.auctionAdapter.toJson(writer, value.auction)
        writer.name("experiment")
        this.experimentAdapter.toJson(writer, value.experiment)
        // The key order follows options, but readers of this output do not depend on it, because
        // fromJson accepts keys in any order.
        writer.name("experiments")
        this.experimentsAdapter.toJson(writer, value.experiments)
        writer.name("campaign")
        this.campaignAdapter.toJson(writer, value.campaign)
        writer.name("testUser")
        this.testUserAdapter.toJson(writer, value.testUser)
        writer.name("isPrivonor")
        this.booleanAdapter.toJson(writer, value.isPrivonor)
        writer.name("responseExtras")
        this.responseExtrasAdapter.toJson(writer, value.responseExtras)
        writer.name("privonorViewUrl")
        this.urlAdapter.toJson(writer, value.privonorViewUrl)
        writer.name("privonorClickUrl")
        this.urlAdapter.toJson(writer, value.privonorClickUrl)
        writer.name("impressionTrackers")
        this.stringListAdapter.toJson(writer, value.impressionTrackers)
        writer.name("payloadIdentifier")
        this.stringAdapter.toJson(writer, value.payloadIdentifier)
        writer.name("isOmEnabled")
        this.booleanAdapter.toJson(writer, value.isOmEnabled)
        writer.name("uiOptions")
        this.uiOptionsAdapter.toJson(writer, value.uiOptions)
        writer.name("installPrompt")
        this.installPromptAdapter.toJson(writer, value.installPrompt)
        writer.name("expiry")
        this.expiryAdapter.toJson(writer, value.expiry)
        writer.name("rewardAmount")
        this.rewardAmountAdapter.toJson(writer, value.rewardAmount)
        writer.endObject()
    }

    /**
     * Names the model type this adapter handles, so that messages which print the adapter show
     * which type it handles.
     */
    override fun toString(): String =
        "GeneratedJsonAdapter(" + "FullscreenAd.MRAID" + ')'
}
