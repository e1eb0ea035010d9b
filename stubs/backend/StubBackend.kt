// Stand-in for the app's remote backend (tests only): an in-memory HTTP server on localhost answering every ApiConfig URL.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID

/**
 * Routes each request by its path: files/ serves stored bytes, upload parses a multipart body, and
 * every other route reads a JSON body whose token picks the user, so per-user routes answer status
 * 0 without a known token. An unknown path or a missing file gives 404, and an exception thrown
 * while handling gives 500. Until start runs, base is empty, and start wipes all earlier users,
 * drafts, folders and files.
 */
object StubBackend {
    class User(val mobile: String, val token: String) {
        var name = "用户$mobile"
        var memberTime: String? = null
        var loginNum = 0
        var tourist = "0"
    }

    class Draft(val id: Int, val token: String, var title: String, val type: String) {
        var trashed = false
    }

    /** Users by token, drafts by id, folders as token to title, served files by name (under /files/). */
    val users = LinkedHashMap<String, User>()
    val drafts = LinkedHashMap<Int, Draft>()
    val folders = ArrayList<Pair<String, String>>()
    val files = HashMap<String, ByteArray>()
    /** The customer-service contact (set by start); with no mobile the service lists no contact. */
    var serviceMobile: String? = null
    var serviceEmail = "kefu@velmezo.com"
    var base = ""
        private set
    private var channel: Pair<Int, Int>? = 1 to 3
    private var bannerInvite = 1
    private var nextId = 1
    private var server: HttpServer? = null
    private val gson = Gson()
    private val png = Base64.getDecoder()
        .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

    /** Starts afresh: no users, drafts or folders; channel 1/3, banner_invite 1. */
    fun start(port: Int = 8765) {
        stop()
        users.clear(); drafts.clear(); folders.clear(); files.clear()
        channel = 1 to 3; bannerInvite = 1; nextId = 1; serviceMobile = "4008001234"
        files["banner1.png"] = png
        base = "http://localhost:$port/"
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/") { ex ->
                try {
                    handle(ex)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ex.sendResponseHeaders(500, -1)
                    ex.close()
                }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    fun grantMember(token: String) {
        users.getValue(token).memberTime = "2099-12-31 23:59:59"
    }

    /** A null status lists no channel. */
    fun setChannel(status: Int?, statusNum: Int = 0) {
        channel = status?.let { it to statusNum }
    }

    fun setBannerInvite(n: Int) {
        bannerInvite = n
    }

    fun addDraft(token: String, title: String, bytes: ByteArray, type: String = "3"): Int {
        val id = nextId++
        drafts[id] = Draft(id, token, title, type)
        files["$id.mp4"] = bytes
        return id
    }

    private fun ok(data: Any?) = mapOf("status" to 1, "data" to data)
    private val refused = mapOf("status" to 0, "msg" to "token无效")

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        if (path.startsWith("files/")) {
            val name = path.removePrefix("files/")
            return send(ex, files[name], if (name.endsWith(".png")) "image/png" else "video/mp4")
        }
        if (path == "upload") return reply(ex, upload(ex))
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val q = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val user = users[q.str("token")]
        val out: Any? = when (path) {
            "login" -> q.str("mobile")?.takeIf { it.isNotBlank() }?.let { m ->
                val u = users.values.find { it.mobile == m } ?: User(m, UUID.randomUUID().toString()).also { users[it.token] = it }
                u.loginNum++
                ok(mapOf("token" to u.token))
            } ?: mapOf("status" to 0, "msg" to "请输入手机号")
            "channel" -> ok(listOfNotNull(channel?.let { mapOf("status" to it.first, "statusNum" to it.second) }))
            "banner" -> ok(mapOf("banner_invite" to bannerInvite, "data" to listOf(mapOf("content" to base + "files/banner1.png"))))
            "service" -> ok(listOfNotNull(serviceMobile?.let { mapOf("mobile" to it, "email" to serviceEmail) }))
            "user_detail", "user_edit", "folder_add", "video_list", "rename", "delete_complete", "delete_video" ->
                if (user == null) refused else mine(path, user, q)
            else -> null
        }
        if (out == null) send(ex, null, "") else reply(ex, out)
    }

    private fun mine(path: String, user: User, q: JsonObject): Any = when (path) {
        "user_detail" -> ok(mapOf("name" to user.name, "member_time" to user.memberTime,
            "login_num" to user.loginNum.toString(), "is_tourist" to user.tourist))
        "user_edit" -> {
            q.str("name")?.let { user.name = it }
            ok(null)
        }
        "folder_add" -> {
            folders += user.token to (q.str("title") ?: "")
            ok(null)
        }
        "video_list" -> {
            val list = drafts.values.filter { it.token == user.token && it.type == q.str("type") && !it.trashed }
                .map { mapOf("id" to it.id, "title" to it.title, "long_link" to base + "files/${it.id}.mp4") }
            ok(if (list.isEmpty()) list else listOf(mapOf("list" to list)))
        }
        "rename" -> {
            drafts[q.str("file_id")?.toIntOrNull()]?.takeIf { it.token == user.token }?.title = q.str("title") ?: ""
            ok(null)
        }
        else -> { // delete_complete removes the drafts for good, delete_video moves them to the bin; file_id is "[1,2]"
            for (id in q.str("file_id").orEmpty().trim('[', ']').split(',').mapNotNull { it.trim().toIntOrNull() }) {
                if (drafts[id]?.token != user.token) continue
                if (path == "delete_video") drafts.getValue(id).trashed = true
                else { drafts.remove(id); files.remove("$id.mp4") }
            }
            ok(null)
        }
    }

    /** Multipart form: token, type, title and the file part "file". */
    private fun upload(ex: HttpExchange): Any {
        val mark = ("--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')).toByteArray()
        val body = ex.requestBody.readBytes()
        val parts = HashMap<String, ByteArray>()
        var i = body.find(mark, 0)
        while (i >= 0) {
            val start = i + mark.size + 2
            val next = body.find(mark, start)
            if (next < 0) break
            val part = body.copyOfRange(start, next - 2)
            val split = part.find("\r\n\r\n".toByteArray(), 0)
            val name = Regex("name=\"([^\"]*)\"").find(String(part, 0, split, Charsets.UTF_8))!!.groupValues[1]
            parts[name] = part.copyOfRange(split + 4, part.size)
            i = next
        }
        fun text(k: String) = parts[k]?.toString(Charsets.UTF_8)
        val token = text("token")
        if (users[token] == null || parts["file"] == null) return refused
        addDraft(token!!, text("title") ?: "", parts.getValue("file"), text("type") ?: "3")
        return ok(null)
    }

    private fun ByteArray.find(n: ByteArray, from: Int): Int {
        for (i in from..size - n.size) if (n.indices.all { this[i + it] == n[it] }) return i
        return -1
    }

    private fun JsonObject.str(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString

    private fun reply(ex: HttpExchange, out: Any) = send(ex, gson.toJson(out).toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, bytes: ByteArray?, type: String) {
        if (bytes != null) ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong()?.takeIf { it > 0 } ?: -1)
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }
}
