/*
 * Turns optional JSON payloads into typed card models with the shared zhenJson decoder. Each
 * helper returns null at once for a null object. It wraps decoding in runCatching, so a
 * serialization error yields null instead of an exception reaching the caller. Callers can
 * therefore treat a null result as "no card". Only parseChart checks the decoded result further
 * before returning it.
 */
package ai.zhen.ui.common.cards

import ai.zhen.data.remote.zhenJson
import kotlinx.serialization.json.JsonObject

// ── per-type parse helpers ────────────────────────────────────────────────────
// Each helper returns null when the payload is missing or fails to decode.

fun parseMapCard(data: JsonObject?): MapCardData? =
    data?.let { runCatching { zhenJson.decodeFromJsonElement(MapCardData.serializer(), it) }.getOrNull() }

fun parseCompanyLookup(data: JsonObject?): CompanyLookupData? =
    data?.let { runCatching { zhenJson.decodeFromJsonElement(CompanyLookupData.serializer(), it) }.getOrNull() }

fun parseShareholders(data: JsonObject?): ShareholdersData? =
    data?.let { runCatching { zhenJson.decodeFromJsonElement(ShareholdersData.serializer(), it) }.getOrNull() }

fun parsePersonnel(data: JsonObject?): PersonnelData? =
    data?.let { runCatching { zhenJson.decodeFromJsonElement(PersonnelData.serializer(), it) }.getOrNull() }

// A chart without labels or series is treated as absent.
fun parseChart(data: JsonObject?): ChartCardData? =
    data?.let {
        // For example, a payload that decodes to labels ["Q1"] and an empty series list fails the
        // takeIf check, so the result is null even though decoding succeeded.
        runCatching { zhenJson.decodeFromJsonElement(ChartCardData.serializer(), it) }
            .getOrNull()
            ?.takeIf { it.labels.isNotEmpty() && it.series.isNotEmpty() }
    }

fun parseAttestation(data: JsonObject?): AttestationData? =
    data?.let { runCatching { zhenJson.decodeFromJsonElement(AttestationData.serializer(), it) }.getOrNull() }

fun parsePolicyMatch(data: JsonObject?): PolicyMatchData? =
    data?.let { runCatching { zhenJson.decodeFromJsonElement(PolicyMatchData.serializer(), it) }.getOrNull() }

fun parseDueDiligence(data: JsonObject?): DueDiligenceData? =
    data?.let { runCatching { zhenJson.decodeFromJsonElement(DueDiligenceData.serializer(), it) }.getOrNull() }

/**
 * Unlike parseChart, this applies no check after decoding, so an object that decodes with empty or
 * default fields is still returned.
 */
fun parseReportCard(data: JsonObject?): ReportCardData? =
    data?.let { runCatching { zhenJson.decodeFromJsonElement(ReportCardData.serializer(), it) }.getOrNull() }
