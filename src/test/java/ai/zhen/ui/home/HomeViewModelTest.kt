package ai.zhen.ui.home

import ai.zhen.data.TokenStore
import ai.zhen.data.ZhenRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private val server = MockWebServer()
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val store = ViewModelStore()
    private val posts = LinkedBlockingQueue<RecordedRequest>()

    /** The "server's" state: decisions still open and each project's status. */
    private val openDecisions = mutableListOf("d1", "d2", "d3")
    private val projectStatus = ConcurrentHashMap(mapOf("p1" to "active"))

    private fun json(body: String) = MockResponse().setBody(body).setHeader("Content-Type", "application/json")
    private fun decision(id: String, status: String = "pending") =
        """{"id":"$id","enterpriseId":"e1","projectId":"p1","title":"决策$id","question":"q","recommendation":"r","status":"$status"}"""
    private fun project(status: String) = """{"id":"p1","enterpriseId":"e1","title":"数字化","kind":"transformation","status":"$status"}"""

    @Before
    fun setUp() {
        Dispatchers.setMain(main)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                if (request.method == "POST") posts.add(request)
                val body = request.body.clone().readUtf8()
                return when {
                    path == "/v1/enterprises" -> json(
                        """{"currentEnterpriseId":"e1","enterprises":[{"enterprise":{"id":"e1","name":"甲公司"},""" +
                            """"membership":{"enterpriseId":"e1","actorId":"me","role":"owner","status":"active"}}]}""",
                    )
                    path == "/v1/enterprises/e1/today" -> json(
                        """{"enterprise":{"id":"e1","name":"甲公司"},"actionableDecisions":[${synchronized(openDecisions) { openDecisions.joinToString(",") { decision(it) } }}],""" +
                            """"projects":[{"project":${project(projectStatus["p1"]!!)}}]}""",
                    )
                    path.startsWith("/v1/enterprises/e1/decisions/") -> {
                        val id = request.requestUrl!!.pathSegments[4]
                        synchronized(openDecisions) { openDecisions.remove(id) }
                        json("""{"decision":${decision(id, "resolved")}}""")
                    }
                    path == "/v1/enterprises/e1/projects/p1/status" -> {
                        val to = Regex("\"status\":\"(\\w+)\"").find(body)!!.groupValues[1]
                        if (to == "bogus") return MockResponse().setResponseCode(400)
                        val from = projectStatus.put("p1", to)
                        json(
                            """{"project":${project(to)},"change":{"id":"c1","enterpriseId":"e1","projectId":"p1",""" +
                                """"fromStatus":"$from","toStatus":"$to","changedBy":"me","changedAt":"now"}}""",
                        )
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
    }

    @After
    fun tearDown() {
        store.clear()
        server.shutdown()
        Dispatchers.resetMain()
        main.close()
    }

    private fun viewModel(): HomeViewModel {
        val repo = ZhenRepository(TokenStore(RuntimeEnvironment.getApplication()), OkHttpClient(), OkHttpClient())
        repo.configure(server.url("/").toString())
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeViewModel(repo) as T
        }
        return ViewModelProvider(store, factory)[HomeViewModel::class.java]
    }

    private fun <T> StateFlow<T>.await(what: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { first(what) } }

    private fun HomeViewModel.decisions() = enterprise.value.today!!.actionableDecisions.map { it.id }

    @Test
    fun decisionAndProjectActionsSendRequestsAndRefresh() {
        val vm = viewModel()
        vm.loadEnterpriseHome()
        val s = vm.enterprise.await { it.today != null && !it.loading }
        assertEquals("e1", s.selectedEnterpriseId)
        assertEquals("owner", s.enterprises.single().membership.role)
        assertEquals(listOf("d1", "d2", "d3"), vm.decisions())

        // Approve, reject and ask for materials: each posts its action, then the dashboard reloads.
        listOf("d1" to "approve", "d2" to "reject", "d3" to "request_materials").forEach { (id, action) ->
            vm.actOnEnterpriseDecision(id, action)
            val req = posts.poll(5, TimeUnit.SECONDS)!!
            assertEquals("/v1/enterprises/e1/decisions/$id/actions", req.path)
            assertTrue(req.body.readUtf8().contains("\"action\":\"$action\""))
            vm.enterprise.await { it.actingDecisionId == null && it.today!!.actionableDecisions.none { d -> d.id == id } }
        }
        assertEquals(emptyList<String>(), vm.decisions())

        // A project status change.
        vm.transitionEnterpriseProject("p1", "completed")
        vm.enterprise.await { it.actingProjectId == null && it.today!!.projects.single().project.status == "completed" }
        assertTrue(posts.poll(5, TimeUnit.SECONDS)!!.body.readUtf8().contains("\"status\":\"completed\""))

        // A failing change is shown as an error and leaves the dashboard as it was.
        vm.transitionEnterpriseProject("p1", "bogus")
        assertTrue(vm.error.await { it != null }!!.isNotBlank())
        assertNull(vm.enterprise.await { it.actingProjectId == null }.error)
        assertEquals("completed", vm.enterprise.value.today!!.projects.single().project.status)
        vm.clearError()
        assertNull(vm.error.value)
    }
}
