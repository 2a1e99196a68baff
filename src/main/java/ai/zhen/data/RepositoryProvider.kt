package ai.zhen.data

/** Implemented by the Application, so background components reach the app's one repository. */
interface RepositoryProvider {
    val repository: ZhenRepository
}
