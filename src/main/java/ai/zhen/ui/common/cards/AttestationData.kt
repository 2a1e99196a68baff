/*
 * Holds one attestation record as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each one as optional: status becomes "local"
 * and nullable fields become null.
 */
@Serializable
data class AttestationData(
    val certId: String = "",
    val company: String = "",
    val fileName: String = "",
    val sha256: String = "",
    val size: Int? = null,
    val status: String = "local",
    val txId: String? = null,
    val blockHeight: Int? = null,
    val explorerUrl: String? = null,
    val verifyUrl: String = "",
    val failReason: String? = null,
)
