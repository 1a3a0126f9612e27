// Stand-in for the app's NP (account) and AC (content) servers: the state they keep and the JSON they answer with.
@file:Suppress("UNCHECKED_CAST")
package stubserver

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

typealias J = Map<String, Any?>

val JST: ZoneOffset = ZoneOffset.ofHours(9)
fun uuid() = UUID.randomUUID().toString()
fun J.s(k: String) = this[k] as String?
fun J.n(k: String) = (this[k] as Number?)?.toLong()
fun J.a(k: String) = (this[k] as List<J>?) ?: emptyList()
fun J.ids(k: String) = (this[k] as List<*>?)?.map { (it as Number).toLong() } ?: emptyList()
fun zdt(t: ZonedDateTime): String = t.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
fun ldt(t: LocalDateTime): String = t.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
fun pct(v: BigDecimal): String = v.setScale(2, RoundingMode.HALF_UP).toPlainString()

class Fav(val id: Long, val type: String, val contentId: Long)
class Prog(val seriesId: Long, var pct: BigDecimal, var at: ZonedDateTime, var finished: Boolean)
class Note(val id: Long, var body: String, val at: ZonedDateTime)
class App(val id: Long, val event: Long, val form: Long, val user: Long, var status: String, val token: String, var at: ZonedDateTime, var paid: Long = 0)
class Comment(val id: Long, val seriesId: Long, val videoId: Long, val user: Long, var message: String, val at: ZonedDateTime, val reactions: MutableMap<String, MutableSet<Long>> = linkedMapOf())
class Notif(val id: Long, val user: Long?, val message: String, val url: String?, val at: ZonedDateTime)

/** A person on both APIs: an account made through NP sign-up, or a professor/member from the data file (c). */
class User(val id: Long, val c: J? = null) {
    var userName = "user$id"; var mail: String? = null; var password: String? = null
    val snsToken = uuid(); val session = uuid()
    var fb: String? = null; var tw: String? = null; var twSecret: String? = null
    val prof = mutableMapOf<String, Any?>()
    var icon: ByteArray? = null; var cover: ByteArray? = null; var imgV = 0
    var role = c?.s("role") ?: "GUEST"; var paid = c?.get("paid") == true; var tickets = 2L; var autoPlay = true
    var readAt: ZonedDateTime = ZonedDateTime.of(2000, 1, 1, 0, 0, 0, 0, JST)
    val tags = mutableListOf<Long>(); val favs = mutableListOf<Fav>(); val progress = linkedMapOf<Long, Prog>()
    val mutes = mutableListOf<Long>(); val topics = mutableMapOf<Long, Boolean>(); val devices = mutableListOf<J>()
    val social = mutableListOf<MutableMap<String, Any?>>(); val connections = mutableListOf<Long>()
    val notes = mutableMapOf<Long, MutableList<Note>>(); val picks = mutableMapOf<String, String>()
    val academiaRequests = mutableListOf<J>()
    val professor get() = c?.get("professor") == true
    val name get() = c?.s("displayName") ?: listOfNotNull(prof["lastName"], prof["firstName"]).joinToString(" ").ifBlank { userName }
    val title get() = c?.s("displayTitle") ?: listOfNotNull(prof["company"], prof["title"]).joinToString(" ").ifBlank { null }
}

class Store(val data: J, val base: () -> String) {
    val today: LocalDate = LocalDate.now(JST)
    fun now(): ZonedDateTime = ZonedDateTime.now(JST).truncatedTo(ChronoUnit.SECONDS)
    private var seq = 100000L
    fun next() = ++seq
    private var nextUser = 10001L
    val users = linkedMapOf<Long, User>()
    val tokens = mutableMapOf<String, Long>()
    val xsrf = mutableSetOf<String>()
    val apps = mutableListOf<App>()
    val comments = mutableListOf<Comment>()
    val notifs = mutableListOf<Notif>()
    val news = mutableMapOf<String, Long>()
    val tags = data.a("tags")
    val series = data.a("series")
    val events = data.a("events")
    val videoSeries = series.flatMap { s -> s.a("videos").map { it.n("id")!! to s } }.toMap()

    init {
        data.a("users").forEach { c -> users[c.n("id")!!] = User(c.n("id")!!, c).apply { prof["company"] = c["company"]; prof["title"] = c["title"]; prof["profile"] = c["profile"] } }
        events.forEach { e -> e.ids("participants").forEach { u -> apps += App(next(), e.n("id")!!, e.a("forms")[0].n("id")!!, u, "RESERVED", uuid(), now().minusDays(20)) } }
        data.a("notifications").forEach { notifs += Notif(next(), null, it.s("message")!!, it.s("url"), now().plusDays(it.n("days")!!)) }
        data.a("comments").forEach { c ->
            val v = c.n("videoId")!!
            comments += Comment(next(), videoSeries[v]!!.n("id")!!, v, c.n("userId")!!, c.s("message")!!, now().plusHours(c.n("hours")!!),
                (c["reactions"] as J).entries.associateTo(linkedMapOf()) { (k, ids) -> k to (ids as List<*>).map { (it as Number).toLong() }.toMutableSet() })
        }
    }

    // region accounts
    fun newUser() = User(nextUser++).also { users[it.id] = it }
    fun byMail(mail: String?) = users.values.firstOrNull { mail != null && it.mail.equals(mail, true) }
    fun login(name: String, pw: String) = users.values.firstOrNull { (it.mail.equals(name, true) || it.userName == name) && (it.password == pw || it.snsToken == pw) && it.c == null }
    fun notify(user: Long, message: String, url: String?) { notifs += Notif(next(), user, message, url, now()) }
    // endregion

    // region images and media urls
    fun img(path: String) = "${base()}/images/$path"
    fun icon(u: User) = if (u.icon != null) "${base()}/images/users/${u.id}/icon?v=${u.imgV}" else img("users/${u.id}/icon.png")
    fun cover(u: User) = if (u.cover != null) "${base()}/images/users/${u.id}/cover?v=${u.imgV}" else img("users/${u.id}/cover.png")
    // endregion

    fun userDto(u: User, self: Boolean = false): J = mapOf(
        "id" to u.id, "user" to u.id, "userName" to u.userName, "mailAddress" to if (self) u.mail else null,
        "displayName" to u.name, "displayNameEn" to u.c?.s("displayNameEn"), "displayNameKana" to u.c?.s("displayNameKana"),
        "displayTitle" to u.title, "image" to icon(u), "icon" to mapOf("url" to icon(u)), "coverImage" to mapOf("url" to cover(u)),
        "temporary" to false, "profile" to u.prof["profile"], "proPicker" to (u.c?.get("proPicker") == true), "professor" to u.professor,
        "paid" to u.paid, "nameVerified" to (u.c?.get("nameVerified") == true),
        "professorInfo" to if (!u.professor) null else mapOf(
            "id" to u.id, "description" to u.c!!.s("description"), "explanation" to u.c.s("explanation"),
            "images" to listOf("ICON", "COVER", "COVER_LANDSCAPE").map { mapOf("type" to it, "url" to img("professors/${u.id}/${it.lowercase()}.png")) },
            "snsAccounts" to u.c.a("sns")))

    fun user(id: Long) = users[id]
    fun users(ids: List<Long>) = ids.mapNotNull { users[it] }.map { userDto(it) }

    // region series and videos
    fun public(s: J) = s.s("status") != "PRIVATE"
    fun publicSeries() = series.filter { public(it) }.sortedByDescending { it.n("published") }
    fun seriesOf(id: Long) = series.firstOrNull { it.n("id") == id && public(it) }

    fun videoDto(s: J, v: J, u: User): J {
        val id = v.n("id")!!; val h = "${base()}/hls/$id"; val p = u.progress[id]
        return mapOf(
            "id" to id, "title" to v.s("title"), "subTitle" to v.s("subTitle"), "description" to v.s("description"),
            "speakers" to users(s.ids("speakers")), "urls" to mapOf("default" to "$h/master.m3u8", "high" to "$h/high.m3u8", "low" to "$h/low.m3u8", "sound" to "$h/sound.m3u8"),
            "images" to listOf(mapOf("id" to id, "type" to "THUMBNAIL", "url" to img("videos/$id/thumbnail.png"))),
            "publishedAt" to zdt(now().plusDays(s.n("published")!!).withHour(12).withMinute(0)), "duration" to v.n("minutes")!! * 60000,
            "eventDate" to s.n("eventDay")?.let { zdt(now().plusDays(it).withHour(19).withMinute(0)) }, "scope" to v.s("scope"),
            "progress" to pct(p?.pct ?: BigDecimal.ZERO), "viewing" to when { p == null -> "NOT_VIEWING"; p.finished -> "FINISHED"; else -> "VIEWING" },
            "version" to 1, "encrypted" to false, "episodeNumber" to v.n("episode"), "freeViewing" to v["freeViewing"])
    }

    fun seriesProgress(s: J, u: User): BigDecimal {
        val vs = s.a("videos")
        val sum = vs.fold(BigDecimal.ZERO) { a, v -> a + (u.progress[v.n("id")]?.let { if (it.finished) BigDecimal(100) else it.pct } ?: BigDecimal.ZERO) }
        return sum.divide(BigDecimal(vs.size), 2, RoundingMode.HALF_UP)
    }

    fun lastPlayed(s: J, u: User) = u.progress.entries.filter { it.value.seriesId == s.n("id") }.maxByOrNull { it.value.at }

    fun seriesDto(s: J, u: User): J {
        val id = s.n("id")!!; val vs = s.a("videos")
        return mapOf(
            "id" to id, "type" to s.s("type"), "title" to s.s("title"), "description" to s.s("description"), "vision" to s.s("vision"),
            "substances" to s.s("substances"), "speakers" to users(s.ids("speakers")), "duration" to vs.sumOf { it.n("minutes")!! } * 60000,
            "images" to listOf("COVER", "THUMBNAIL", "THUMBNAIL_L", "THUMBNAIL_S", "SHARE").mapIndexed { i, t -> mapOf("id" to id * 10 + i, "type" to t, "url" to img("series/$id/${t.lowercase()}.png")) },
            "documents" to s.a("documents").map { mapOf("id" to it.n("id"), "title" to it.s("title"), "mimeType" to "text/plain", "url" to "${base()}/files/$id/${it.n("id")}.txt") },
            "videos" to vs.map { videoDto(s, it, u) }, "videoTotalCount" to vs.size, "lastPlayedVideoId" to lastPlayed(s, u)?.key,
            "progress" to pct(seriesProgress(s, u)), "version" to 1, "favorite" to u.favs.any { it.contentId == id },
            "thumbnailPlaying" to s["thumbnailPlaying"], "publishedAt" to zdt(now().plusDays(s.n("published")!!).withHour(12).withMinute(0)))
    }

    fun viewers(s: J) = users.values.count { u -> u.progress.values.any { it.seriesId == s.n("id") } }
    fun trending() = publicSeries().sortedByDescending { viewers(it) }
    fun personalized(u: User) = if (u.tags.isEmpty()) publicSeries() else publicSeries().filter { s -> s.ids("tags").any { it in u.tags } }
    fun history(u: User, unfinished: Boolean) = publicSeries()
        .filter { s -> lastPlayed(s, u) != null && (!unfinished || s.a("videos").any { u.progress[it.n("id")]?.finished != true }) }
        .sortedByDescending { lastPlayed(it, u)!!.value.at }
    fun featured(c: J, u: User): J = mapOf("id" to c.n("id"), "title" to c.s("title"), "description" to c.s("description"),
        "videoSeries" to c.ids("series").mapNotNull { seriesOf(it) }.map { seriesDto(it, u) })
    // endregion

    // region events
    fun at(days: Long, time: String = "23:59") = LocalDateTime.of(today.plusDays(days), LocalTime.parse(time))
    fun start(e: J) = at(e.n("start")!!, e.s("time")!!)
    fun end(e: J) = start(e).plusHours(e.n("hours")!!)
    fun status(e: J) = e.s("status") ?: if (end(e).isBefore(LocalDateTime.now(JST))) "ARCHIVE" else "ACTIVE"
    fun event(id: Long) = events.firstOrNull { it.n("id") == id }
    fun form(e: J, id: Long) = e.a("forms").firstOrNull { it.n("id") == id }
    fun applicable(e: J, f: J) = status(e) == "ACTIVE" && LocalDateTime.now(JST).let { it.isAfter(at(f.n("open")!!, "00:00")) && it.isBefore(at(f.n("close")!!)) }
    fun cancellable(e: J, f: J) = status(e) == "ACTIVE" && LocalDateTime.now(JST).isBefore(at(f.n("due")!!))
    fun appsOf(e: J, vararg st: String) = apps.filter { it.event == e.n("id") && it.status in st }
    fun appOf(e: J, u: User) = apps.lastOrNull { it.event == e.n("id") && it.user == u.id }
    fun capacity(e: J) = e.a("forms").sumOf { it.n("capacity")!! }

    /** The status label [u] sees (params/EventStatus): this user's application first, then the event's dates, forms and seats left. */
    fun labelName(e: J, u: User): String {
        val st = appOf(e, u)?.status; val forms = e.a("forms"); val open = forms.filter { applicable(e, it) }
        val left = capacity(e) - appsOf(e, "RESERVED").size
        return when {
            st == "RESERVED" -> if (status(e) == "ARCHIVE") "participated" else "reserved"
            st == "WAITING" -> "waiting"
            status(e) != "ACTIVE" -> "terminated"
            open.isEmpty() && forms.all { LocalDateTime.now(JST).isBefore(at(it.n("open")!!, "00:00")) } -> "unavailable"
            open.isEmpty() -> if (left <= 0) "capacity.filled" else "terminated"
            open.any { it.s("type") == "LOTTERY" } -> "lottery"
            left <= 0 -> "capacity.full"
            left * 5 <= capacity(e) -> "capacity.limited"
            else -> "capacity.available"
        }
    }

    /** Lottery forms are drawn once their application period has closed: winners up to capacity, the rest cancelled. */
    fun draw(e: J) = e.a("forms").filter { it.s("type") == "LOTTERY" && LocalDateTime.now(JST).isAfter(at(it.n("close")!!)) }.forEach { f ->
        val waiting = apps.filter { it.form == f.n("id") && it.status == "WAITING" }.shuffled(java.util.Random(f.n("id")!!))
        var free = f.n("capacity")!! - apps.count { it.form == f.n("id") && it.status == "RESERVED" }
        waiting.forEach { a ->
            a.status = if (free-- > 0) "RESERVED" else "CANCELLED"
            notify(a.user, "「${e.s("title")}」の抽選結果：" + if (a.status == "RESERVED") "当選しました" else "落選しました", "np-academia://events/${e.n("id")}")
        }
    }

    fun eventDto(e: J, u: User): J {
        draw(e)
        val id = e.n("id")!!; val a = appOf(e, u); val reserved = appsOf(e, "RESERVED"); val waiting = appsOf(e, "WAITING"); val cap = capacity(e)
        return mapOf(
            "id" to id, "status" to status(e), "title" to e.s("title"), "description" to e.s("description"), "address" to e.s("address"),
            "venue" to e.s("venue"), "latLng" to mapOf("latitude" to e["lat"], "longitude" to e["lng"]),
            "startDate" to ldt(start(e)), "endDate" to ldt(end(e)),
            "application" to a?.let { mapOf("id" to it.id, "formId" to it.form, "status" to it.status, "appliedAt" to zdt(it.at),
                "rank" to if (it.status == "WAITING") waiting.indexOf(it) + 1 else null, "participated" to (it.status == "RESERVED" && status(e) == "ARCHIVE")) },
            "applicationStats" to mapOf("capacity" to cap, "applicants" to reserved.size + waiting.size, "remainings" to maxOf(0, cap - reserved.size),
                "waitings" to waiting.size, "participants" to reserved.size),
            "labelName" to labelName(e, u), "label" to e.s("label"),
            "forms" to e.a("forms").mapIndexed { i, f -> mapOf("id" to f.n("id"), "type" to f.s("type"), "charge" to f.n("charge"), "capacity" to f.n("capacity"),
                "startDate" to ldt(at(f.n("open")!!, "00:00")), "endDate" to ldt(at(f.n("close")!!)), "dueDate" to ldt(at(f.n("due")!!)),
                "applicable" to applicable(e, f), "cancellable" to cancellable(e, f), "order" to i + 1) },
            "speakers" to e.ids("speakers").mapIndexedNotNull { i, s -> users[s]?.let { mapOf("id" to s, "user" to userDto(it), "order" to i + 1) } },
            "owners" to e.ids("owners").mapNotNull { o -> users[o]?.let { mapOf("id" to o, "user" to userDto(it)) } },
            "images" to listOf(mapOf("id" to id, "type" to "COVER", "url" to img("events/$id/cover.png"))),
            "participants" to users(reserved.take(10).map { it.user }), "discussionCount" to 0, "commentCount" to 0, "version" to 1)
    }

    fun scheduled() = events.filter { status(it) == "ACTIVE" }.sortedBy { start(it) }
    fun archived() = events.filter { status(it) == "ARCHIVE" }.sortedByDescending { start(it) }
    fun reserved(u: User) = scheduled().filter { e -> appsOf(e, "RESERVED", "WAITING").any { it.user == u.id } }
    fun owned(u: User) = events.filter { u.id in it.ids("owners") || u.id in it.ids("speakers") }.sortedBy { start(it) }
    fun participated(u: User) = archived().filter { e -> appsOf(e, "RESERVED").any { it.user == u.id } }
    // endregion

    fun commentDto(c: Comment, u: User): J {
        val symbols = (data["reactions"] as List<*>).map { it as String } + c.reactions.keys
        return mapOf("id" to c.id, "message" to c.message, "commentedAt" to zdt(c.at), "user" to users[c.user]?.let { userDto(it) },
            "reactions" to symbols.distinct().map { mapOf("symbol" to it, "count" to (c.reactions[it]?.size ?: 0), "reacted" to (c.reactions[it]?.contains(u.id) == true)) })
    }

    fun favDto(f: Fav): J? {
        val s = series.firstOrNull { it.n("id") == f.contentId } ?: return null
        return mapOf("id" to f.id, "type" to f.type, "contentId" to f.contentId, "title" to s.s("title"), "speakers" to users(s.ids("speakers")),
            "images" to listOf("COVER", "THUMBNAIL").map { mapOf("type" to it, "url" to img("series/${f.contentId}/${it.lowercase()}.png")) })
    }
}
