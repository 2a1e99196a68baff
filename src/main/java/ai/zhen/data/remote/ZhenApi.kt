/*
 * Declares the Retrofit service for every backend HTTP route, one suspend function per route, and
 * Retrofit builds the implementation at runtime from the annotations. Each relative path resolves
 * against the base URL of the Retrofit instance, and bodies are converted by whatever converter
 * that instance carries. Functions that return a plain type throw HttpException on a non-2xx
 * status. Functions that return Response hand back the status instead, so the caller must check
 * isSuccessful before reading body(). A nullable @Query argument passed as null is left out of the
 * URL entirely.
 */
package ai.zhen.data.remote

import ai.zhen.domain.model.AddEnterpriseMemberRequest
import ai.zhen.domain.model.Attachment
import ai.zhen.domain.model.BillingInfo
import ai.zhen.domain.model.CashAccountResponse
import ai.zhen.domain.model.CashAccountsResponse
import ai.zhen.domain.model.CashEntriesResponse
import ai.zhen.domain.model.CashEntryResponse
import ai.zhen.domain.model.CashRunwayResponse
import ai.zhen.domain.model.CreateCashAccountRequest
import ai.zhen.domain.model.CreateCashEntryRequest
import ai.zhen.domain.model.CreateEnterpriseProjectRequest
import ai.zhen.domain.model.CreatePlanItemRequest
import ai.zhen.domain.model.Deliverable
import ai.zhen.domain.model.EnterpriseBriefResponse
import ai.zhen.domain.model.EnterpriseDecisionActionRequest
import ai.zhen.domain.model.EnterpriseDecisionResponse
import ai.zhen.domain.model.EnterpriseDecisionsResponse
import ai.zhen.domain.model.EnterpriseKpiReadingsResponse
import ai.zhen.domain.model.EnterpriseKpiResponse
import ai.zhen.domain.model.EnterpriseKpisResponse
import ai.zhen.domain.model.EnterpriseMemberResponse
import ai.zhen.domain.model.EnterpriseMembersResponse
import ai.zhen.domain.model.EnterprisePlanItemResponse
import ai.zhen.domain.model.EnterprisePlanResponse
import ai.zhen.domain.model.EnterpriseProfileResponse
import ai.zhen.domain.model.EnterpriseProjectResponse
import ai.zhen.domain.model.EnterpriseTodayDto
import ai.zhen.domain.model.EnterprisesResponse
import ai.zhen.domain.model.FileContent
import ai.zhen.domain.model.FileInfo
import ai.zhen.domain.model.Item
import ai.zhen.domain.model.StartTurnResponse
import ai.zhen.domain.model.ThreadDetail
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

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/** All backend routes. */
interface ZhenApi {

    // ── Server ──────────────────────────────────────────────────────────────
    /** Bare health probe; the response body is ignored. */
    @GET("health")
    suspend fun health(): Response<Unit>

    // ── Auth ────────────────────────────────────────────────────────────────
    @POST("v1/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * Wrapped in Response, so a rejected request comes back as a value with isSuccessful false
     * instead of throwing, and the caller can read errorBody(); body() is null in that case.
     */
    @POST("v1/auth/send-code")
    suspend fun sendCode(@Body body: SendCodeRequest): Response<SendCodeResponse>

    /**
     * Unlike login, which returns LoginResponse directly and throws on an error status, this route
     * exposes the status, so the two login paths need different error handling.
     */
    @POST("v1/auth/phone-login")
    suspend fun phoneLogin(@Body body: PhoneLoginRequest): Response<LoginResponse>

    // ── Config ──────────────────────────────────────────────────────────────
    @GET("v1/config/packs")
    suspend fun getPacks(): PacksResponse

    // ── App contract ────────────────────────────────────────────────────────
    @GET("v1/app/manifest")
    suspend fun appManifest(): AppManifest

    // ── Threads ─────────────────────────────────────────────────────────────
    @GET("v1/threads")
    suspend fun listThreads(@Query("status") status: String? = null): List<ThreadSummary>

    /**
     * Same path as listThreads; only the HTTP method tells the two routes apart.
     */
    @POST("v1/threads")
    suspend fun createThread(@Body body: CreateThreadRequest): ThreadDetail

    /**
     * Retrofit URL-encodes the id into the path, so an id containing "/" becomes %2F rather than
     * adding a path segment.
     */
    @GET("v1/threads/{id}")
    suspend fun getThread(@Path("id") id: String): ThreadDetail

    /**
     * PUT returns the whole updated ThreadDetail, so a caller can replace its copy with the result
     * instead of fetching again.
     */
    @PUT("v1/threads/{id}")
    suspend fun updateThread(@Path("id") id: String, @Body body: UpdateThreadRequest): ThreadDetail

    /**
     * The Unit body is discarded; success is known only from the status on the returned Response.
     */
    @DELETE("v1/threads/{id}")
    suspend fun deleteThread(@Path("id") id: String): Response<Unit>

    /**
     * Shares its path with startTurn; GET lists the turns and POST starts a new one.
     */
    @GET("v1/threads/{id}/turns")
    suspend fun listTurns(@Path("id") threadId: String): List<TurnSummary>

    // ── Turns ───────────────────────────────────────────────────────────────
    @POST("v1/threads/{id}/turns")
    suspend fun startTurn(
        @Path("id") threadId: String,
        @Body body: StartTurnRequest,
    ): StartTurnResponse

    /**
     * Passing null for sinceSeq yields v1/turns/t1/items, and 42 yields
     * v1/turns/t1/items?sinceSeq=42.
     */
    @GET("v1/turns/{id}/items")
    suspend fun listItems(
        @Path("id") turnId: String,
        @Query("sinceSeq") sinceSeq: Long? = null,
    ): List<Item>

    /**
     * Addressed by thread id, not turn id, so interrupting needs no turn id, and the call sends no
     * body.
     */
    @POST("v1/threads/{id}/interrupt")
    suspend fun interruptTurn(@Path("id") threadId: String): Response<Unit>

    /**
     * Also thread-scoped like interruptTurn, but it carries a SteerRequest body, and the outcome
     * is known only from the Response status.
     */
    @POST("v1/threads/{id}/steer")
    suspend fun steerTurn(
        @Path("id") threadId: String,
        @Body body: SteerRequest,
    ): Response<Unit>

    // ── Approvals / UserInputs ──────────────────────────────────────────────
    @POST("v1/approvals/{id}")
    suspend fun resolveApproval(
        @Path("id") approvalId: String,
        @Body body: ApprovalResolveRequest,
    ): Response<Unit>

    /**
     * Mirrors resolveApproval with a different route prefix, so an id must go to the route that
     * matches its kind.
     */
    @POST("v1/user-inputs/{id}")
    suspend fun resolveUserInput(
        @Path("id") inputId: String,
        @Body body: UserInputResolveRequest,
    ): Response<Unit>

    // ── Workspace (file browsing & read) ────────────────────────────────────
    @GET("v1/workspace/files")
    suspend fun listWorkspaceFiles(@Query("dir") dir: String? = null): List<FileInfo>

    /**
     * Offset and limit are non-null, so both are always sent; readWorkspaceFile("a.txt") from
     * Kotlin produces ?path=a.txt&offset=0&limit=4000, and reading further means passing a larger
     * offset.
     */
    @GET("v1/workspace/file")
    suspend fun readWorkspaceFile(
        @Query("path") path: String,
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 4000,
    ): FileContent

    /** Streams the raw bytes of a workspace file; the caller writes the body to disk. */
    @Streaming
    @GET("v1/workspace/download")
    suspend fun downloadWorkspaceFile(@Query("path") path: String): Response<ResponseBody>

    /** Uploads a file under the given name. */
    @POST("v1/files")
    suspend fun uploadFile(
        @Query("name") name: String,
        @Body body: RequestBody,
    ): Attachment

    // ── Automations ─────────────────────────────────────────────────────────
    @GET("v1/automations/rules")
    suspend fun listAutomationRules(): List<AutomationRuleDto>

    /**
     * Returns the created rule as the same AutomationRuleDto that listAutomationRules yields.
     */
    @POST("v1/automations/rules")
    suspend fun createAutomationRule(@Body body: CreateAutomationRequest): AutomationRuleDto

    /**
     * POST with no body, so the rule id in the path is the only input; the result uses the same
     * AutomationRunDto type as listAutomationRuns entries.
     */
    @POST("v1/automations/rules/{id}/trigger")
    suspend fun triggerAutomationRule(@Path("id") id: String): AutomationRunDto

    /**
     * Success is read from the Response status, since the body is discarded.
     */
    @DELETE("v1/automations/rules/{id}")
    suspend fun deleteAutomationRule(@Path("id") id: String): Response<Unit>

    /**
     * Not filtered by rule; the call takes no arguments.
     */
    @GET("v1/automations/runs")
    suspend fun listAutomationRuns(): List<AutomationRunDto>

    // ── Enterprise / decisions ─────────────────────────────────────────────
    @GET("v1/enterprises")
    suspend fun listEnterprises(): EnterprisesResponse

    /** Decision queue for an enterprise. */
    @GET("v1/enterprises/{id}/decisions")
    suspend fun getEnterpriseDecisions(
        @Path("id") enterpriseId: String,
        @Query("projectId") projectId: String? = null,
    ): EnterpriseDecisionsResponse

    /** Acts on a decision. */
    @POST("v1/enterprises/{id}/decisions/{decisionId}/actions")
    suspend fun actOnEnterpriseDecision(
        @Path("id") enterpriseId: String,
        @Path("decisionId") decisionId: String,
        @Body body: EnterpriseDecisionActionRequest,
    ): EnterpriseDecisionResponse

    /**
     * Takes only the enterprise id and has no projectId filter, unlike the decision, KPI and
     * cashflow reads.
     */
    @GET("v1/enterprises/{id}/today")
    suspend fun getEnterpriseToday(@Path("id") enterpriseId: String): EnterpriseTodayDto

    /**
     * GET and PUT on this path share EnterpriseProfileResponse, so the update result can replace a
     * profile read earlier.
     */
    @GET("v1/enterprises/{id}/profile")
    suspend fun getEnterpriseProfile(@Path("id") enterpriseId: String): EnterpriseProfileResponse

    /**
     * PUT sends the whole UpdateEnterpriseProfileRequest to the same path that
     * getEnterpriseProfile reads.
     */
    @PUT("v1/enterprises/{id}/profile")
    suspend fun updateEnterpriseProfile(
        @Path("id") enterpriseId: String,
        @Body body: UpdateEnterpriseProfileRequest,
    ): EnterpriseProfileResponse

    /**
     * POST with no body, so the enterprise id is the only input the request carries.
     */
    @POST("v1/enterprises/{id}/brief")
    suspend fun generateEnterpriseBrief(@Path("id") enterpriseId: String): EnterpriseBriefResponse

    // ── Enterprise members / projects / plans / KPIs ────────────────────────
    @GET("v1/enterprises/{id}/members")
    suspend fun getEnterpriseMembers(@Path("id") enterpriseId: String): EnterpriseMembersResponse

    /**
     * Members are addressed by actorId in later calls, as updateEnterpriseMember shows.
     */
    @POST("v1/enterprises/{id}/members")
    suspend fun addEnterpriseMember(
        @Path("id") enterpriseId: String,
        @Body body: AddEnterpriseMemberRequest,
    ): EnterpriseMemberResponse

    /**
     * Both the enterprise id and the actorId are URL-encoded into their own path segments.
     */
    @PUT("v1/enterprises/{id}/members/{actorId}")
    suspend fun updateEnterpriseMember(
        @Path("id") enterpriseId: String,
        @Path("actorId") actorId: String,
        @Body body: UpdateEnterpriseMemberRequest,
    ): EnterpriseMemberResponse

    /**
     * Returns EnterpriseProjectResponse; its project id is what the plan and status routes below
     * take as projectId.
     */
    @POST("v1/enterprises/{id}/projects")
    suspend fun createEnterpriseProject(
        @Path("id") enterpriseId: String,
        @Body body: CreateEnterpriseProjectRequest,
    ): EnterpriseProjectResponse

    /**
     * Same path as createEnterprisePlanItem; GET reads the plan and POST adds an item.
     */
    @GET("v1/enterprises/{id}/projects/{projectId}/plan")
    suspend fun getEnterprisePlan(
        @Path("id") enterpriseId: String,
        @Path("projectId") projectId: String,
    ): EnterprisePlanResponse

    /**
     * Returns only the new item, not the whole plan.
     */
    @POST("v1/enterprises/{id}/projects/{projectId}/plan")
    suspend fun createEnterprisePlanItem(
        @Path("id") enterpriseId: String,
        @Path("projectId") projectId: String,
        @Body body: CreatePlanItemRequest,
    ): EnterprisePlanItemResponse

    /**
     * The path has no project segment, so a plan item is addressed by enterprise id and item id
     * alone, and PATCH sends only the UpdatePlanItemRequest fields.
     */
    @PATCH("v1/enterprises/{id}/plan/{itemId}")
    suspend fun updateEnterprisePlanItem(
        @Path("id") enterpriseId: String,
        @Path("itemId") itemId: String,
        @Body body: UpdatePlanItemRequest,
    ): EnterprisePlanItemResponse

    /**
     * Status changes go through a POST to a status sub-route rather than a PATCH on the project.
     */
    @POST("v1/enterprises/{id}/projects/{projectId}/status")
    suspend fun transitionEnterpriseProject(
        @Path("id") enterpriseId: String,
        @Path("projectId") projectId: String,
        @Body body: TransitionEnterpriseProjectRequest,
    ): TransitionEnterpriseProjectResponse

    /**
     * A null projectId is left out of the URL, the same pattern used by getEnterpriseDecisions and
     * the cashflow reads.
     */
    @GET("v1/enterprises/{id}/kpis")
    suspend fun getEnterpriseKpis(
        @Path("id") enterpriseId: String,
        @Query("projectId") projectId: String? = null,
    ): EnterpriseKpisResponse

    /**
     * Readings are nested under one KPI, so both ids are needed.
     */
    @GET("v1/enterprises/{id}/kpis/{kpiId}/readings")
    suspend fun getEnterpriseKpiReadings(
        @Path("id") enterpriseId: String,
        @Path("kpiId") kpiId: String,
    ): EnterpriseKpiReadingsResponse

    /**
     * PATCH returns the single updated KPI as EnterpriseKpiResponse.
     */
    @PATCH("v1/enterprises/{id}/kpis/{kpiId}")
    suspend fun updateEnterpriseKpi(
        @Path("id") enterpriseId: String,
        @Path("kpiId") kpiId: String,
        @Body body: UpdateKpiRequest,
    ): EnterpriseKpiResponse

    // ── Intent digests ──────────────────────────────────────────────────────
    @GET("v1/intent/digests")
    suspend fun getIntentDigests(@Query("limit") limit: Int = 20): IntentDigestsResponse

    /**
     * Takes no body; each call asks the server to generate a fresh digest.
     */
    @POST("v1/intent/digest")
    suspend fun generateIntentDigest(): IntentDigestDto

    // ── Deliverables ────────────────────────────────────────────────────────
    @GET("v1/workspace/deliverables")
    suspend fun listDeliverables(): List<Deliverable>

    // ── Presence / Context / Voice ──────────────────────────────────────────
    @POST("v1/presence")
    suspend fun postPresence(@Body body: PresenceRequest): PresenceResponse

    /**
     * Uses the Response wrapper, so a failed post is a status the caller must check rather than an
     * exception.
     */
    @POST("v1/context-events")
    suspend fun postContextEvents(@Body body: ContextEventsRequest): Response<ContextEventsResponse>

    /**
     * The raw RequestBody bypasses the converter, so the media type sent is whatever that body was
     * built with; a null language is left out of the URL.
     */
    @POST("v1/asr")
    suspend fun asr(
        @Query("language") language: String? = null,
        @Body body: RequestBody,
    ): Response<AsrResponse>

    // ── Replay sharing / Billing ────────────────────────────────────────────
    @POST("v1/replay/share")
    suspend fun shareReplay(@Body body: ShareReplayRequest): ShareReplayResponse

    /**
     * Takes no arguments, so the server decides which shares belong to the caller.
     */
    @GET("v1/replay/mine")
    suspend fun myShares(): MySharesResponse

    /**
     * The token is URL-encoded into the path, the same way ids are.
     */
    @DELETE("v1/replay/share/{token}")
    suspend fun revokeShare(@Path("token") token: String): Response<Unit>

    /**
     * A plain return type, so a non-2xx status throws HttpException.
     */
    @GET("v1/billing/me")
    suspend fun getBilling(): BillingInfo

    // ── Cashflow ────────────────────────────────────────────────────────────
    @GET("v1/enterprises/{id}/cashflow/accounts")
    suspend fun getCashAccounts(
        @Path("id") enterpriseId: String,
        @Query("projectId") projectId: String? = null,
    ): CashAccountsResponse

    /**
     * The account is created under the enterprise only; the request has no projectId query.
     */
    @POST("v1/enterprises/{id}/cashflow/accounts")
    suspend fun createCashAccount(
        @Path("id") enterpriseId: String,
        @Body body: CreateCashAccountRequest,
    ): CashAccountResponse

    /**
     * Addressed by enterprise id and account id, and PATCH sends only the UpdateCashAccountRequest
     * fields.
     */
    @PATCH("v1/enterprises/{id}/cashflow/accounts/{accountId}")
    suspend fun updateCashAccount(
        @Path("id") enterpriseId: String,
        @Path("accountId") accountId: String,
        @Body body: UpdateCashAccountRequest,
    ): CashAccountResponse

    /**
     * A null projectId is omitted, as in getCashAccounts.
     */
    @GET("v1/enterprises/{id}/cashflow/entries")
    suspend fun getCashEntries(
        @Path("id") enterpriseId: String,
        @Query("projectId") projectId: String? = null,
    ): CashEntriesResponse

    /**
     * Returns the single created entry as CashEntryResponse.
     */
    @POST("v1/enterprises/{id}/cashflow/entries")
    suspend fun createCashEntry(
        @Path("id") enterpriseId: String,
        @Body body: CreateCashEntryRequest,
    ): CashEntryResponse

    /**
     * Same path shape as updateCashAccount, with the entries collection and entryId.
     */
    @PATCH("v1/enterprises/{id}/cashflow/entries/{entryId}")
    suspend fun updateCashEntry(
        @Path("id") enterpriseId: String,
        @Path("entryId") entryId: String,
        @Body body: UpdateCashEntryRequest,
    ): CashEntryResponse

    /**
     * Takes the same optional projectId filter as the account and entry reads.
     */
    @GET("v1/enterprises/{id}/cashflow/runway")
    suspend fun getCashRunway(
        @Path("id") enterpriseId: String,
        @Query("projectId") projectId: String? = null,
    ): CashRunwayResponse

    // ── Company monitor ─────────────────────────────────────────────────────
    @GET("v1/monitor/subscriptions")
    suspend fun listCompanyWatches(): MonitorSubscriptionsResponse

    /**
     * Wrapped in Response, so a rejected watch is a status to check rather than an exception.
     */
    @POST("v1/monitor/subscriptions")
    suspend fun addCompanyWatch(@Body body: CreateWatchRequest): Response<CreateWatchResponse>

    /**
     * Success is known only from the Response status.
     */
    @DELETE("v1/monitor/subscriptions/{id}")
    suspend fun removeCompanyWatch(@Path("id") id: String): Response<Unit>

    /**
     * POST with no body; the Response wrapper leaves the status to the caller.
     */
    @POST("v1/monitor/scan")
    suspend fun scanCompanyWatches(): Response<MonitorScanResponse>

    /**
     * unreadOnly is an Int, so it is sent as a number such as unreadOnly=1, not "true"; the
     * defaults give ?limit=50, with no unreadOnly at all.
     */
    @GET("v1/monitor/notifications")
    suspend fun listMonitorNotifications(
        @Query("limit") limit: Int = 50,
        @Query("unreadOnly") unreadOnly: Int? = null,
    ): MonitorNotificationsResponse

    /**
     * The notifications to mark are carried in the MarkNotificationsReadRequest body, not in the
     * path.
     */
    @POST("v1/monitor/notifications/read")
    suspend fun markMonitorNotificationsRead(
        @Body body: MarkNotificationsReadRequest,
    ): MarkNotificationsReadResponse
}
