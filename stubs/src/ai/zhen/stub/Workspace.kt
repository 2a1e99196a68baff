// Stand-in for the app's backend server: workspace files, uploads, downloads and deliverables, for local runs and tests.
package ai.zhen.stub

import java.io.File
import java.net.URLConnection
import java.time.Instant

/** Files under [StubServer.workspace]: uploads go to `uploads/`, what the turns and briefs write to `deliverables/`; a listing without `dir` walks the whole tree. */
internal class WorkspaceArea(private val s: StubServer) {
    private val root get() = s.workspace.canonicalFile

    fun routes() {
        s.post("v1/files") { c ->
            val name = File(c.q("name") ?: fail(400, "invalid_request", "缺少文件名")).name.ifBlank { fail(400, "invalid_request", "缺少文件名") }
            val dir = File(root, "uploads").apply { mkdirs() }
            var file = File(dir, name)
            var n = 1
            while (file.exists()) file = File(dir, "${name.substringBeforeLast('.')}-${n++}" + (if ('.' in name) "." + name.substringAfterLast('.') else ""))
            file.writeBytes(c.bytes)
            rec("name" to file.name, "path" to rel(file), "mimeType" to (c.ex.requestHeaders.getFirst("Content-Type")?.substringBefore(';') ?: "application/octet-stream"),
                "size" to file.length())
        }
        s.get("v1/workspace/files") { c ->
            val dir = c.q("dir")?.let { resolve(it) } ?: root
            if (!dir.isDirectory) fail(404, "not_found", "目录不存在：${c.q("dir")}")
            (if (c.q("dir") == null) dir.walkTopDown().drop(1).toList() else dir.listFiles().orEmpty().toList()).sortedWith(compareBy({ !it.isDirectory }, { it.name })).map { f ->
                rec("path" to f.path, "relativePath" to rel(f), "size" to if (f.isDirectory) 0L else f.length(),
                    "modifiedAt" to Instant.ofEpochMilli(f.lastModified()).toString(), "isDirectory" to f.isDirectory)
            }
        }
        s.get("v1/workspace/file") { c ->
            val f = file(c)
            val lines = f.readText().removeSuffix("\n").lines()
            val offset = (c.q("offset")?.toIntOrNull() ?: 0).coerceIn(0, lines.size)
            val limit = (c.q("limit")?.toIntOrNull() ?: 4000).coerceAtLeast(0)
            rec("path" to rel(f), "content" to lines.drop(offset).take(limit).joinToString("\n"), "lineCount" to lines.size, "size" to f.length())
        }
        s.get("v1/workspace/download") { c ->
            val f = file(c)
            Raw(f.readBytes(), URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream")
        }
        s.get("v1/workspace/deliverables") {
            File(root, "deliverables").walkTopDown().filter { it.isFile }.sortedByDescending { it.lastModified() }.map { f ->
                rec("path" to rel(f), "name" to f.name, "ext" to f.extension, "size" to f.length(), "mtime" to f.lastModified())
            }.toList()
        }
    }

    private fun file(c: Call): File =
        resolve(c.q("path") ?: fail(400, "invalid_request", "缺少 path")).takeIf { it.isFile } ?: fail(404, "not_found", "文件不存在：${c.q("path")}")

    /** A workspace path (relative, or absolute inside the workspace); anything outside it is refused. */
    private fun resolve(path: String): File {
        val p = path.removePrefix(root.path).trimStart('/')
        val f = File(root, p).canonicalFile
        if (f != root && !f.path.startsWith(root.path + File.separator)) fail(400, "invalid_path", "路径不在工作区内")
        return f
    }

    private fun rel(f: File) = f.canonicalFile.relativeTo(root).path
}
