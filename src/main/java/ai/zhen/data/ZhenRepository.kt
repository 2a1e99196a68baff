/*
 * Wraps the server's REST API, its event stream and the locally saved session into one repository.
 * configure builds a Retrofit ZhenApi for a normalized server URL and keeps the same URL, without
 * its trailing slash, for the SSE client. Nearly every other call goes through requireApi, so
 * bootstrap, login, sendCode or phoneLogin must run first, or the call throws
 * IllegalStateException. TokenStore persists the URL, token, username and selected enterprise,
 * while the billing StateFlow and the deliverables list are kept only in memory. Most methods
 * unwrap one field of a response; the login, monitor and speech paths instead map non-2xx bodies
 * into result types through parseError.
 */
package ai.zhen.data

import ai.zhen.data.remote.AppManifest
import ai.zhen.data.remote.ApiErrorEnvelope
import ai.zhen.data.remote.ApprovalResolveRequest
import ai.zhen.data.remote.AutomationRuleDto
import ai.zhen.data.remote.AutomationRunDto
import ai.zhen.data.remote.ContextEventsRequest
import ai.zhen.data.remote.ContextSignalDto
import ai.zhen.data.remote.CreateAutomationRequest
import ai.zhen.data.remote.CreateThreadRequest
import ai.zhen.data.remote.CreateWatchRequest
import ai.zhen.data.remote.IntentDigestDto
import ai.zhen.data.remote.LoginRequest
import ai.zhen.data.remote.LoginResponse
import ai.zhen.data.remote.MarkNotificationsReadRequest
import ai.zhen.data.remote.MonitorNotificationsResponse
import ai.zhen.data.remote.MonitorSubscriptionDto
import ai.zhen.data.remote.MyShare
import ai.zhen.data.remote.PacksResponse
import ai.zhen.data.remote.PhoneLoginRequest
import ai.zhen.data.remote.PresencePeer
import ai.zhen.data.remote.PresenceRequest
import ai.zhen.data.remote.SendCodeRequest
import ai.zhen.data.remote.ShareReplayRequest
import ai.zhen.data.remote.SseClient
import ai.zhen.data.remote.StartTurnRequest
import ai.zhen.data.remote.SteerRequest
import ai.zhen.data.remote.UpdateThreadRequest
import ai.zhen.data.remote.UserInputResolveRequest
import ai.zhen.data.remote.ZhenApi
import ai.zhen.data.remote.zhenJson
import ai.zhen.domain.model.AddEnterpriseMemberRequest
import ai.zhen.domain.model.Attachment
import ai.zhen.domain.model.BillingInfo
import ai.zhen.domain.model.CashAccount
import ai.zhen.domain.model.CashEntry
import ai.zhen.domain.model.CashRunwaySnapshot
import ai.zhen.domain.model.CreateCashAccountRequest
import ai.zhen.domain.model.CreateCashEntryRequest
import ai.zhen.domain.model.CreateEnterpriseProjectRequest
import ai.zhen.domain.model.CreatePlanItemRequest
import ai.zhen.domain.model.Deliverable
import ai.zhen.domain.model.EnterpriseBriefResponse
import ai.zhen.domain.model.EnterpriseDecisionActionRequest
import ai.zhen.domain.model.EnterpriseDecisionDto
import ai.zhen.domain.model.EnterpriseKpiDto
import ai.zhen.domain.model.EnterpriseKpiReadingDto
import ai.zhen.domain.model.EnterpriseMemberDto
import ai.zhen.domain.model.EnterprisePlanItemDto
import ai.zhen.domain.model.EnterpriseProfileDto
import ai.zhen.domain.model.EnterpriseTodayDto
import ai.zhen.domain.model.EnterprisesResponse
import ai.zhen.domain.model.FileContent
import ai.zhen.domain.model.FileInfo
import ai.zhen.domain.model.Item
import ai.zhen.domain.model.SseEvent
import ai.zhen.domain.model.StartTurnResponse
import ai.zhen.domain.model.ThreadDetail
import ai.zhen.domain.model.ThreadMetadata
import ai.zhen.domain.model.ThreadSummary
import ai.zhen.domain.model.TransitionEnterpriseProjectRequest
import ai.zhen.domain.model.TransitionEnterpriseProjectResponse
import ai.zhen.domain.model.TurnSummary
import ai.zhen.domain.model.UpdateCashAccountRequest
import ai.zhen.domain.model.UpdateCashEntryRequest
import ai.zhen.domain.model.UpdateEnterpriseMemberRequest
import ai.zhen.domain.model.UpdateEnterpriseProfileRequest
import ai.zhen.domain.model.UpdateKpiRequest
import ai.zhen.domain.model.UpdatePlanItemRequest

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Single source of truth for connectivity + the Retrofit API + the SSE client.
 * Reads the server URL / token from [TokenStore].
 */
class ZhenRepository(
    private val tokenStore: TokenStore,
    private val httpClient: OkHttpClient,
    sseHttpClient: OkHttpClient,
    private val json: Json = zhenJson,
) : MonitorGateway {

    /**
     * The URL supplier is a lambda, so each stream reads baseUrl when it starts; a later configure
     * call redirects new streams without rebuilding this client. Before any configure it yields an
     * empty string.
     */
    val sseClient = SseClient(sseHttpClient) { baseUrl }

    /**
     * Null until configure runs, then replaced whole on each configure. It is volatile so that a
     * coroutine on another thread sees the newest instance.
     */
    @Volatile
    private var api: ZhenApi? = null

    @Volatile
    private var baseUrl: String = ""

    /**
     * Reports coarse context signals to the server. Returns the number of accepted signals,
     * or 0 on any failure.
     */
    suspend fun postContextSignals(signals: List<ContextSignalDto>): Int {
        // An empty batch skips the network entirely, including the bootstrap below.
        if (signals.isEmpty()) return 0
        return try {
            // Lets this be called before anything else has configured the API; bootstrap falls
            // back to the default URL when none is saved.
            if (baseUrl.isBlank()) {
                bootstrap()
            }
            val response = requireApi().postContextEvents(ContextEventsRequest(signals))
            // A non-2xx, or a 2xx with no body, counts as zero accepted. Exceptions, including one
            // from bootstrap, are caught below, so callers never see one.
            if (response.isSuccessful) response.body()?.accepted ?: 0 else 0
        } catch (_: Exception) {
            0
        }
    }

    /**
     * Unlike the context-signal path, there is no fallback here: an unconfigured API or a failed
     * request throws to the caller.
     */
    suspend fun getIntentDigests(limit: Int = 20): List<IntentDigestDto> =
        requireApi().getIntentDigests(limit).digests

    /**
     * Returns the server-built digest as-is; errors propagate.
     */
    suspend fun generateIntentDigest(): IntentDigestDto =
        requireApi().generateIntentDigest()

    /** Report this device's presence and fetch the other peers in one call; empty on failure. */
    suspend fun heartbeatPresence(deviceId: String, threadId: String?, title: String?): List<PresencePeer> =
        runCatching { requireApi().postPresence(PresenceRequest(deviceId, "mobile", threadId, title)).peers }
            .getOrDefault(emptyList())

    /**
     * Holds the last billing snapshot fetched by refreshBilling and stays null until the first
     * successful fetch. Only this class writes it; callers see the read-only billing flow.
     */
    private val _billing = MutableStateFlow<BillingInfo?>(null)
    val billing: StateFlow<BillingInfo?> = _billing.asStateFlow()

    /**
     * Restore the session on launch. Reads the saved server URL and (re)configures Retrofit —
     * [requireApi] throws until a URL is set. An empty saved URL falls back to [defaultServerUrl].
     */
    suspend fun bootstrap() {
        val saved = tokenStore.currentServerUrl()
        // A blank saved URL falls back to defaultServerUrl. The fallback is not persisted, so
        // savedServerUrl stays blank.
        configure(saved.takeIf { it.isNotBlank() } ?: defaultServerUrl)
    }

    /**
     * `true` only if there is a locally-stored bearer token and a saved server URL.
     * A configured server URL alone is not enough.
     */
    suspend fun hasSession(): Boolean {
        val token = tokenStore.currentToken()
        // Because of the short-circuit, the URL is read only when a non-blank token exists.
        return !token.isNullOrBlank() && !tokenStore.currentServerUrl().isNullOrBlank()
    }

    /** Fixed server used when none is saved and for the phone-code login endpoints. */
    val defaultServerUrl: String
        get() = System.getProperty("zhen.server") ?: "https://203.0.113.10"

    /**
     * Returns the URL exactly as it was saved (the raw login input or the default), not the
     * normalized form in baseUrl.
     */
    suspend fun savedServerUrl() = tokenStore.currentServerUrl()

    /**
     * Reads one value from the stored username flow rather than observing it.
     */
    suspend fun currentUsername() = tokenStore.username.first()

    /**
     * Normalizes once and gives Retrofit the slash-terminated form, since Retrofit rejects a base
     * URL whose path does not end in '/', while baseUrl keeps the trimmed form. Nothing is
     * persisted here; callers that need the URL remembered save it through TokenStore.
     */
    fun configure(url: String) {
        val normalized = normalizeUrl(url)
        baseUrl = normalized.trimEnd('/')
        // Builds a fresh Retrofit and ZhenApi each time, and requests already in flight keep the
        // old instance. All JSON goes through the injected Json, which parseError also uses.
        api = Retrofit.Builder()
            .baseUrl(normalized)
            .client(httpClient)
            .addConverterFactory(
                json.asConverterFactory("application/json".toMediaType()),
            )
            .build()
            .create(ZhenApi::class.java)
    }

    /**
     * This is the single gate for REST calls: before configure it throws IllegalStateException,
     * which methods without their own catch pass on to the caller.
     */
    private fun requireApi(): ZhenApi =
        api ?: throw IllegalStateException("Server not configured — call configure(url) first")

    suspend fun login(url: String, username: String, accessCode: String): LoginResponse {
        // Persist and configure the URL first, so subsequent requests can run.
        tokenStore.saveServerUrl(url)
        configure(url)
        // The trimmed name is both sent and stored, so the saved username matches what was
        // submitted; the access code is trimmed too but never stored.
        val uname = username.trim()
        val response = requireApi().login(LoginRequest(uname, accessCode.trim()))
        // The session is written only after the login call returns. If that call throws, the new
        // URL stays saved and configured but the session is not updated.
        tokenStore.saveSession(response.token, uname)
        return response
    }

    // ----- Phone-code login -----

    /**
     * Send a login code to [phone] on the fixed server. A non-2xx error body is mapped to
     * a code + friendly message.
     */
    suspend fun sendCode(phone: String): SendCodeResult {
        // Always switches the live API to the fixed server, replacing any configured URL, but does
        // not persist it; only a successful phoneLogin saves it.
        configure(defaultServerUrl)
        val response = requireApi().sendCode(SendCodeRequest(phone.trim()))
        // A 2xx with an empty body counts as an error. Its errorBody is null, so parseError
        // returns code "error" with the network-failure message.
        return if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            SendCodeResult.Ok(resendAfter = body.resendAfter, devCode = body.devCode)
        } else {
            // string() consumes the error body stream, so it is read exactly once here.
            val (code, message) = parseError(response.errorBody()?.string())
            SendCodeResult.Error(code, message)
        }
    }

    /**
     * Verify [code] for [phone] and sign in. On 2xx persists the server URL + session
     * (mirroring login()) and returns the login response; non-2xx error bodies map to
     * a code + friendly message.
     */
    suspend fun phoneLogin(phone: String, code: String): PhoneLoginResult {
        // Makes the same fixed-server switch as sendCode; the phone and code are trimmed before
        // sending.
        configure(defaultServerUrl)
        val response = requireApi().phoneLogin(PhoneLoginRequest(phone.trim(), code.trim()))
        // Returns early without touching TokenStore, so a failed verification leaves any existing
        // session as it was.
        if (!response.isSuccessful || response.body() == null) {
            val (errCode, message) = parseError(response.errorBody()?.string())
            return PhoneLoginResult.Error(errCode, message)
        }
        val body = response.body()!!
        // Unlike login, the URL is persisted only after success, and the trimmed phone number is
        // stored as the username that currentUsername later returns.
        tokenStore.saveServerUrl(defaultServerUrl)
        tokenStore.saveSession(body.token, phone.trim())
        return PhoneLoginResult.Ok(body)
    }

    /** Parse a `{"error":{"code":..,"message":..}}` body into `code` + a friendly `message`. Never throws. */
    private fun parseError(raw: String?): Pair<String, String> {
        // A null or blank body yields code "error" with the network-failure message; a 2xx with no
        // body also ends up here.
        if (raw.isNullOrBlank()) return "error" to "网络错误，请稍后再试"
        return try {
            // A body that does not match the envelope throws during decoding and lands in the
            // catch, which returns the generic request-failed pair.
            val env = json.decodeFromString(ApiErrorEnvelope.serializer(), raw)
            // Each field falls back on its own: {"error":{"code":"x"}} yields code "x" plus the
            // generic request-failed message.
            val code = env.error?.code?.takeIf { it.isNotBlank() } ?: "error"
            val message = env.error?.message?.takeIf { it.isNotBlank() } ?: "请求失败，请稍后再试"
            code to message
        } catch (_: Throwable) {
            "error" to "请求失败，请稍后再试"
        }
    }

    /**
     * Clears the token through TokenStore and drops the deliverables cache. The in-memory api,
     * baseUrl and billing snapshot are left as they are.
     */
    suspend fun logout() {
        tokenStore.clearToken()
        deliverablesCache = null
    }

    // ----- Enterprise context -----

    suspend fun loadEnterpriseContext(): EnterprisesResponse {
        val response = requireApi().listEnterprises()
        val saved = tokenStore.currentEnterpriseId()
        // Keeps the saved choice only if it is still among the returned enterprises. Saved e2 with
        // [e1, e2] stays e2, but saved e9 falls back to the server's currentEnterpriseId, then to
        // the first enterprise's id, then to null.
        val selected = when {
            saved != null && response.enterprises.any { it.enterprise?.id == saved } -> saved
            else -> response.currentEnterpriseId ?: response.enterprises.firstOrNull()?.enterprise?.id
        }
        // Persists the resolved id so the next call prefers it; a null or blank result leaves the
        // stored value untouched.
        if (!selected.isNullOrBlank()) tokenStore.saveEnterpriseId(selected)
        // The returned copy replaces the server's currentEnterpriseId with the locally resolved
        // one, so callers see a single answer.
        return response.copy(currentEnterpriseId = selected)
    }

    /**
     * No request is sent; the choice lives only in TokenStore, and the cache is dropped so that
     * the next listDeliverables refetches.
     */
    suspend fun selectEnterprise(enterpriseId: String) {
        tokenStore.saveEnterpriseId(enterpriseId)
        deliverablesCache = null
    }

    /**
     * Like the rest of the enterprise section, this is a plain pass-through: failures and an
     * unconfigured API surface as exceptions.
     */
    suspend fun getEnterpriseToday(enterpriseId: String): EnterpriseTodayDto =
        requireApi().getEnterpriseToday(enterpriseId)

    /**
     * Null when the response carries no profile.
     */
    suspend fun getEnterpriseProfile(enterpriseId: String): EnterpriseProfileDto? =
        requireApi().getEnterpriseProfile(enterpriseId).profile

    /**
     * A save that returns no profile becomes an IllegalStateException via error, so callers get
     * either a non-null profile or a throw.
     */
    suspend fun updateEnterpriseProfile(
        enterpriseId: String,
        input: UpdateEnterpriseProfileRequest,
    ): EnterpriseProfileDto =
        requireApi().updateEnterpriseProfile(enterpriseId, input).profile
            ?: error("企业档案保存后为空")

    /**
     * The action is sent as a free-form string; the returned decision is null if the response
     * lacks it.
     */
    suspend fun actOnEnterpriseDecision(
        enterpriseId: String,
        decisionId: String,
        action: String,
        note: String? = null,
    ): EnterpriseDecisionDto? =
        requireApi().actOnEnterpriseDecision(
            enterpriseId,
            decisionId,
            EnterpriseDecisionActionRequest(action = action, note = note),
        ).decision

    suspend fun getEnterpriseKpis(enterpriseId: String, projectId: String? = null): List<EnterpriseKpiDto> =
        requireApi().getEnterpriseKpis(enterpriseId, projectId).kpis

    /**
     * Only the current value goes into the request body.
     */
    suspend fun updateEnterpriseKpiCurrent(
        enterpriseId: String,
        kpiId: String,
        current: Double,
    ): EnterpriseKpiDto? =
        requireApi().updateEnterpriseKpi(
            enterpriseId,
            kpiId,
            UpdateKpiRequest(current = current),
        ).kpi

    suspend fun getEnterpriseKpiReadings(enterpriseId: String, kpiId: String): List<EnterpriseKpiReadingDto> =
        requireApi().getEnterpriseKpiReadings(enterpriseId, kpiId).readings

    // Project decisions, filtered by the server on projectId.
    suspend fun getEnterpriseProjectDecisions(
        enterpriseId: String,
        projectId: String,
    ): List<EnterpriseDecisionDto> =
        requireApi().getEnterpriseDecisions(enterpriseId, projectId).decisions

    // Project plan items.
    suspend fun getEnterprisePlan(enterpriseId: String, projectId: String): List<EnterprisePlanItemDto> =
        requireApi().getEnterprisePlan(enterpriseId, projectId).planItems

    suspend fun createEnterprisePlanItem(
        enterpriseId: String,
        projectId: String,
        body: CreatePlanItemRequest,
    ): EnterprisePlanItemDto =
        requireApi().createEnterprisePlanItem(enterpriseId, projectId, body).planItem

    /**
     * The update is addressed by enterprise and item id alone; unlike create, no project id is
     * passed.
     */
    suspend fun updateEnterprisePlanItem(
        enterpriseId: String,
        itemId: String,
        body: UpdatePlanItemRequest,
    ): EnterprisePlanItemDto =
        requireApi().updateEnterprisePlanItem(enterpriseId, itemId, body).planItem

    // Cash — the optional projectId scope is passed directly to the server filter.
    suspend fun getCashRunway(enterpriseId: String, projectId: String? = null): CashRunwaySnapshot? =
        requireApi().getCashRunway(enterpriseId, projectId).runway

    suspend fun listCashAccounts(enterpriseId: String, projectId: String? = null): List<CashAccount> =
        requireApi().getCashAccounts(enterpriseId, projectId).accounts

    /**
     * The name is trimmed; kind and balance are sent as given.
     */
    suspend fun createCashAccount(enterpriseId: String, name: String, kind: String, balance: Double): CashAccount? =
        requireApi().createCashAccount(
            enterpriseId,
            CreateCashAccountRequest(name = name.trim(), kind = kind, balance = balance),
        ).account

    /** Sets the account's balance directly. */
    suspend fun updateCashAccountBalance(enterpriseId: String, accountId: String, balance: Double): CashAccount? =
        requireApi().updateCashAccount(
            enterpriseId,
            accountId,
            UpdateCashAccountRequest(balance = balance),
        ).account

    suspend fun listCashEntries(enterpriseId: String, projectId: String? = null): List<CashEntry> =
        requireApi().getCashEntries(enterpriseId, projectId).entries

    /**
     * The optional fields default to null, so only kind and amount must be supplied.
     */
    suspend fun createCashEntry(
        enterpriseId: String,
        kind: String,
        amount: Double,
        occurredAt: String? = null,
        counterparty: String? = null,
        note: String? = null,
    ): CashEntry? =
        requireApi().createCashEntry(
            enterpriseId,
            CreateCashEntryRequest(
                kind = kind,
                amount = amount,
                occurredAt = occurredAt,
                counterparty = counterparty,
                note = note,
            ),
        ).entry

    /**
     * Only ever sends settled = true; this repository offers no way to unset it.
     */
    suspend fun settleCashEntry(enterpriseId: String, entryId: String): CashEntry? =
        requireApi().updateCashEntry(
            enterpriseId,
            entryId,
            UpdateCashEntryRequest(settled = true),
        ).entry

    /** Asks the server to generate the enterprise brief. */
    suspend fun generateEnterpriseBrief(enterpriseId: String): EnterpriseBriefResponse =
        requireApi().generateEnterpriseBrief(enterpriseId)

    // ----- Members -----

    suspend fun getEnterpriseMembers(enterpriseId: String): List<EnterpriseMemberDto> =
        requireApi().getEnterpriseMembers(enterpriseId).members

    /**
     * actorId is trimmed here, while updateEnterpriseMember uses it as given.
     */
    suspend fun addEnterpriseMember(enterpriseId: String, actorId: String, role: String): EnterpriseMemberDto? =
        requireApi().addEnterpriseMember(
            enterpriseId,
            AddEnterpriseMemberRequest(actorId = actorId.trim(), role = role),
        ).member

    /**
     * role and status are both optional, so either can change without the other.
     */
    suspend fun updateEnterpriseMember(
        enterpriseId: String,
        actorId: String,
        role: String? = null,
        status: String? = null,
    ): EnterpriseMemberDto? =
        requireApi().updateEnterpriseMember(
            enterpriseId,
            actorId,
            UpdateEnterpriseMemberRequest(role = role, status = status),
        ).member

    // ----- Project write-action -----

    suspend fun transitionEnterpriseProject(
        enterpriseId: String,
        projectId: String,
        status: String,
        note: String? = null,
    ): TransitionEnterpriseProjectResponse =
        requireApi().transitionEnterpriseProject(
            enterpriseId,
            projectId,
            TransitionEnterpriseProjectRequest(status = status, note = note),
        )

    // ----- Threads -----

    suspend fun listThreads(): List<ThreadSummary> =
        requireApi().listThreads("active")

    /**
     * Filters client-side over active threads. A thread is kept only when its metadata tags
     * contain WIZARD_TAG; missing metadata or tags give null and are excluded.
     */
    suspend fun listWizardThreads(): List<ThreadSummary> =
        listThreads().filter { it.metadata?.tags?.contains(WIZARD_TAG) == true }

    suspend fun getThread(id: String): ThreadDetail = requireApi().getThread(id)

    /**
     * The title is trimmed before sending.
     */
    suspend fun renameThread(id: String, title: String): ThreadDetail =
        requireApi().updateThread(id, UpdateThreadRequest(title = title.trim()))

    suspend fun deleteThread(id: String) = requireApi().deleteThread(id)

    /**
     * Runs on the IO dispatcher while the bytes are wrapped into a request body. A mimeType that
     * fails to parse becomes a null media type rather than an error.
     */
    suspend fun uploadAttachment(bytes: ByteArray, name: String, mimeType: String): Attachment =
        withContext(Dispatchers.IO) {
            requireApi().uploadFile(name, bytes.toRequestBody(mimeType.toMediaTypeOrNull()))
        }

    suspend fun createWizardThread(companyName: String): ThreadDetail {
        // This step is best effort: runCatching swallows any failure in loading the enterprise
        // context or creating the project, leaving projectId null, and the thread is still
        // created.
        val projectId = runCatching {
            // This call also persists the resolved enterprise id.
            val ctx = loadEnterpriseContext()
            // With no current enterprise, no project is created and projectId stays null.
            ctx.currentEnterpriseId?.let { eid ->
                requireApi().createEnterpriseProject(
                    eid,
                    CreateEnterpriseProjectRequest(
                        "$companyName · $WIZARD_TAG",
                        "transformation",
                    ),
                ).project.id
            }
        }.getOrNull()
        // Passes "plan" and tags the thread with WIZARD_TAG and the company name, which is what
        // listWizardThreads filters on.
        return requireApi().createThread(
            CreateThreadRequest(
                "plan",
                "$companyName · ${WIZARD_TAG}方案",
                ThreadMetadata(
                    projectId = projectId,
                    tags = listOf(WIZARD_TAG, companyName),
                ),
            ),
        )
    }

    /**
     * Null tags give no metadata at all; an empty list still produces metadata with empty tags.
     */
    suspend fun createChatThread(title: String, tags: List<String>? = null): ThreadDetail {
        val metadata = tags?.let { ThreadMetadata(tags = it) }
        // Passes "code" where createWizardThread passes "plan".
        return requireApi().createThread(CreateThreadRequest("code", title, metadata))
    }

    // ----- Packs -----

    suspend fun listPacks(): PacksResponse = requireApi().getPacks()

    // ----- Automations -----

    suspend fun listAutomationRules(): List<AutomationRuleDto> = requireApi().listAutomationRules()

    suspend fun createAutomationRule(body: CreateAutomationRequest): AutomationRuleDto =
        requireApi().createAutomationRule(body)

    /**
     * Reports the HTTP success flag instead of throwing on non-2xx; transport failures still
     * throw.
     */
    suspend fun deleteAutomationRule(id: String): Boolean =
        requireApi().deleteAutomationRule(id).isSuccessful

    suspend fun listAutomationRuns(): List<AutomationRunDto> = requireApi().listAutomationRuns()

    suspend fun triggerAutomationRule(id: String): AutomationRunDto =
        requireApi().triggerAutomationRule(id)

    // ----- Turns / Items -----

    suspend fun listTurns(threadId: String): List<TurnSummary> =
        requireApi().listTurns(threadId)

    suspend fun listItems(turnId: String, sinceSeq: Long? = null): List<Item> =
        requireApi().listItems(turnId, sinceSeq)

    // ----- Shares -----

    suspend fun shareReplay(threadId: String, turnId: String? = null): String =
        requireApi().shareReplay(ShareReplayRequest(threadId, turnId)).url

    suspend fun myShares(): List<MyShare> = requireApi().myShares().shares

    /**
     * Uses the same success-flag pattern as deleteAutomationRule.
     */
    suspend fun revokeShare(token: String): Boolean =
        requireApi().revokeShare(token).isSuccessful

    // ===== Monitor =====

    override suspend fun listCompanyWatches(): List<MonitorSubscriptionDto> =
        requireApi().listCompanyWatches().subscriptions

    override suspend fun addCompanyWatch(company: String): WatchResult {
        // The company name is trimmed.
        val resp = requireApi().addCompanyWatch(CreateWatchRequest(company.trim()))
        val sub = resp.body()?.subscription
        // Success needs both a 2xx and a subscription in the body. A 2xx without one reaches
        // parseError with a null error body and gets the generic network message.
        return if (resp.isSuccessful && sub != null) {
            WatchResult.Ok(sub)
        } else {
            val (code, msg) = parseError(resp.errorBody()?.string())
            WatchResult.Error(code, msg)
        }
    }

    override suspend fun removeCompanyWatch(id: String): Boolean {
        val resp = requireApi().removeCompanyWatch(id)
        // A 404 counts as removed, so removing a watch that is already gone reports true.
        return resp.isSuccessful || resp.code() == 404
    }

    /**
     * unreadOnly is sent as 1 or null, not as a boolean.
     */
    override suspend fun listMonitorNotifications(limit: Int, unreadOnly: Boolean): MonitorNotificationsResponse =
        requireApi().listMonitorNotifications(limit, if (unreadOnly) 1 else null)

    /**
     * An empty id list is sent as null, the same as passing null.
     */
    override suspend fun markMonitorNotificationsRead(ids: List<String>?): Int =
        requireApi().markMonitorNotificationsRead(MarkNotificationsReadRequest(ids?.takeIf { it.isNotEmpty() })).updated

    override suspend fun scanCompanyWatchesNow(): ScanResult {
        val resp = requireApi().scanCompanyWatches()
        val summary = resp.body()?.summary
        // Maps the result the same way as addCompanyWatch: a 2xx with a summary, or else the
        // parsed error pair.
        return if (resp.isSuccessful && summary != null) {
            ScanResult.Ok(summary)
        } else {
            val (code, msg) = parseError(resp.errorBody()?.string())
            ScanResult.Error(code, msg)
        }
    }

    /** Unread monitor-notification count; 0 on any error. */
    suspend fun monitorUnreadCountQuietly(): Int =
        runCatching { requireApi().listMonitorNotifications(1, 1).unread }.getOrDefault(0)

    // ----- Turn control -----

    suspend fun startTurn(
        threadId: String,
        content: String,
        approvalMode: String = "auto",
        model: String? = null,
        attachments: List<Attachment>? = null,
    ): StartTurnResponse = requireApi().startTurn(
        threadId,
        StartTurnRequest(
            content = content,
            attachments = attachments?.takeIf { it.isNotEmpty() },
            model = model,
            approvalMode = approvalMode,
        ),
    )

    /**
     * These turn-control calls return the raw Response, so the caller decides what a non-2xx
     * means.
     */
    suspend fun steer(threadId: String, content: String): Response<Unit> =
        requireApi().steerTurn(threadId, SteerRequest(content))

    suspend fun interrupt(threadId: String): Response<Unit> =
        requireApi().interruptTurn(threadId)

    suspend fun resolveApproval(approvalId: String, approved: Boolean): Response<Unit> =
        requireApi().resolveApproval(approvalId, ApprovalResolveRequest(approved))

    suspend fun resolveUserInput(inputId: String, value: String): Response<Unit> =
        requireApi().resolveUserInput(inputId, UserInputResolveRequest(value))

    // ----- Files -----

    suspend fun listWorkspaceFiles(dir: String? = null): List<FileInfo> =
        requireApi().listWorkspaceFiles(dir)

    /**
     * By default it reads with limit 4000 from offset 0; callers page by passing later offsets.
     */
    suspend fun readWorkspaceFile(path: String, offset: Int = 0, limit: Int = 4000): FileContent =
        requireApi().readWorkspaceFile(path, offset, limit)

    /** Cached: [deliverablesCache] holds the last fetch (cleared on tenant switch and logout). */
    suspend fun listDeliverables(forceRefresh: Boolean = false): List<Deliverable> {
        // A cached list, even an empty one, is returned without a request unless forceRefresh is
        // set.
        if (!forceRefresh) {
            deliverablesCache?.let { return it }
        }
        // A failed fetch throws before the cache is written, so the previous value stays.
        val fresh = requireApi().listDeliverables()
        deliverablesCache = fresh
        return fresh
    }

    /**
     * Null means not fetched yet; logout and selectEnterprise reset it. It is volatile so that
     * writes are visible across threads.
     */
    @Volatile
    private var deliverablesCache: List<Deliverable>? = null

    suspend fun downloadWorkspaceFile(path: String, dest: File): File =
        withContext(Dispatchers.IO) {
            // Runs on IO because the body is streamed to disk here.
            val response = requireApi().downloadWorkspaceFile(path)
            val body = response.body()
            // A non-2xx status or a missing body becomes an IOException carrying the HTTP status
            // code.
            if (!response.isSuccessful || body == null) {
                throw IOException("文件下载失败（HTTP ${response.code()}）")
            }
            // Creates missing parent folders; the mkdirs result is not checked, so a folder that
            // cannot be made surfaces when FileOutputStream opens.
            dest.parentFile?.mkdirs()
            // use closes both streams even if the copy throws; FileOutputStream truncates and
            // overwrites an existing dest.
            body.byteStream().use { input ->
                FileOutputStream(dest).use { output -> input.copyTo(output) }
            }
            // Returns the same File it was given, now filled.
            dest
        }

    // ----- Billing -----

    suspend fun refreshBilling(): BillingInfo {
        // Only a successful fetch updates the flow; a throw leaves the previous snapshot.
        val info = requireApi().getBilling()
        _billing.value = info
        return info
    }

    suspend fun refreshBillingQuietly() {
        // Failures are discarded, so the flow simply keeps its last value.
        runCatching { refreshBilling() }
    }

    // ----- App manifest -----

    suspend fun appManifest(): AppManifest = requireApi().appManifest()

    // ----- ASR (语音输入) -----

    /**
     * Upload a recorded WAV and return the recognized text. Every network/HTTP failure maps
     * to an [AsrResult.Error], so this never throws.
     */
    suspend fun transcribeAudio(wav: ByteArray, language: String = "zh"): AsrResult =
        withContext(Dispatchers.IO) {
            // Any exception, including an unconfigured API, maps to the "network" error;
            // return@withContext leaves the whole block from inside the inline getOrElse.
            val response = runCatching {
                requireApi().asr(language, wav.toRequestBody("audio/wav".toMediaTypeOrNull()))
            }.getOrElse {
                return@withContext AsrResult.Error("network", "识别失败，改用文字输入")
            }
            when {
                // A 2xx without text yields an empty string rather than an error.
                response.isSuccessful -> AsrResult.Ok(response.body()?.text ?: "")
                // Statuses 501 and 503 get their own codes so the caller can tell them apart;
                // every other status maps to "error".
                response.code() == 501 -> AsrResult.Error("not_configured", "服务器未开启语音识别")
                response.code() == 503 -> AsrResult.Error("loading", "语音服务启动中，请稍后再试")
                else -> AsrResult.Error("error", "识别失败，改用文字输入")
            }
        }

    // ----- SSE -----

    fun events(threadId: String, sinceSeq: Long = 0L): Flow<SseEvent> =
        sseClient.events(threadId, sinceSeq)

    private fun normalizeUrl(url: String): String {
        var u = url.trim()
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://$u"
        if (!u.endsWith("/")) u = "$u/"
        return u
    }

    /**
     * Holds the tag string used in the wizard's project name, thread title and tags, and in the
     * listWizardThreads filter.
     */
    companion object {
        /** The tag on wizard threads (and the wizard's vertical). */
        const val WIZARD_TAG = "\u667A\u6539\u94FE\u6539"
    }
}
