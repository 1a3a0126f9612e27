// Stand-in for the app's AC (content) server: every call needs `Authorization: Bearer <academia token>`; a missing or stale token gets 401.
@file:Suppress("UNCHECKED_CAST")
package stubserver

import java.math.BigDecimal
import java.time.ZonedDateTime

fun Call.acUser(s: Store): User {
    val t = h("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
    return t?.let { s.tokens[it] }?.let { s.users[it] } ?: throw Http(401, "missing or stale token")
}

fun acRoutes(s: Store): List<Route> {
    fun a(m: String, path: String, h: Call.(User) -> Any?) = Route(m, path) { h(acUser(s)) }
    fun Call.own(u: User) { if (id("id") != u.id) throw Http(403, "not your resource") }
    fun Call.target() = s.user(id("id")) ?: throw Http(404, "no such user")
    fun Call.event() = s.event(id("id")) ?: throw Http(404, "no such event")
    fun Call.series() = s.seriesOf(id("id")) ?: throw Http(404, "no such series")
    fun Call.video(): Pair<J, J> {
        val sr = s.seriesOf(id("sid")) ?: throw Http(404, "no such series")
        return sr to (sr.a("videos").firstOrNull { it.n("id") == id("vid") } ?: throw Http(404, "no such video"))
    }
    fun Call.comment(u: User, mine: Boolean): Comment {
        val c = s.comments.firstOrNull { it.id == id("cid") && it.videoId == video().second.n("id") } ?: throw Http(404, "no such comment")
        if (mine && c.user != u.id) throw Http(403, "not your comment")
        return c
    }
    fun Call.message() = obj.str("message")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 1000 } ?: throw Http(400, "message required")
    fun Call.note(u: User) = u.notes[video().second.n("id")]?.firstOrNull { it.id == id("nid") } ?: throw Http(404, "no such note")
    fun Call.app(u: User): Triple<J, J, App> {
        val e = event(); val f = s.form(e, id("form")) ?: throw Http(404, "no such form")
        val ap = s.apps.firstOrNull { it.id == id("app") && it.event == id("id") && it.form == id("form") } ?: throw Http(404, "no such application")
        if (ap.user != u.id) throw Http(403, "not your application")
        return Triple(e, f, ap)
    }
    fun Call.events(u: User, list: List<J>) = page(list) { s.eventDto(it, u) }
    fun Call.seriesPage(u: User, list: List<J>) = page(list) { s.seriesDto(it, u) }
    fun professors() = s.users.values.filter { it.professor }
    fun byProfessor(p: User, type: String) = s.publicSeries().filter { it.s("type") == type && p.id in it.ids("speakers") }
    val path = "/v1/video-series/{sid}/videos/{vid}"

    return listOf(
        // region authenticated user
        a("GET", "/v1/authenticated-user") { u -> mapOf("id" to u.id, "role" to u.role) },
        a("POST", "/v1/authenticated-user/connections") { u ->
            val t = obj.str("token") ?: throw Http(400, "token required")
            val o = s.users.values.firstOrNull { it.userName == t || it.id.toString() == t }?.takeIf { it != u } ?: throw Http(404, "no such user")
            if (o.id !in u.connections) { u.connections += o.id; o.connections += u.id }
            s.userDto(o)
        },
        a("GET", "/v1/authenticated-user/notifications") { u ->
            val list = s.notifs.filter { it.user == null || it.user == u.id }.sortedWith(compareByDescending<Notif> { it.at }.thenByDescending { it.id })
            val limit = (q("limit")?.toIntOrNull() ?: 18).coerceAtLeast(1)
            val from = q("from")?.takeIf { it.isNotEmpty() }?.let { f -> list.indexOfFirst { it.id.toString() == f }.takeIf { it >= 0 } ?: throw Http(400, "bad cursor") } ?: 0
            list.getOrNull(from + limit)?.let { out += "x-cursor-next" to "${it.id}" }
            out += "x-total-count" to "${list.size}"
            list.drop(from).take(limit).map { mapOf("icon" to s.img("notifications/${it.id}.png"), "message" to it.message, "url" to it.url,
                "notifiedAt" to zdt(it.at), "read" to !it.at.isAfter(u.readAt)) }
        },
        a("GET", "/v1/authenticated-user/notifications/status") { u -> mapOf("unreadCount" to s.notifs.count { (it.user == null || it.user == u.id) && it.at.isAfter(u.readAt) }) },
        a("PATCH", "/v1/authenticated-user/notifications/status") { u ->
            val t = obj.str("readAt")?.let { runCatching { ZonedDateTime.parse(it) }.getOrNull() } ?: throw Http(400, "readAt required")
            if (t.isAfter(u.readAt)) u.readAt = t
            null
        },
        a("GET", "/v1/authenticated-user/settings/video-series") { u -> mapOf("autoPlay" to u.autoPlay) },
        a("POST", "/v1/authenticated-user/settings/video-series") { u -> u.autoPlay = obj.bool("autoPlay") ?: throw Http(400, "autoPlay required"); null },
        a("GET", "/v1/authenticated-user/social-accounts") { u -> u.social },
        a("POST", "/v1/authenticated-user/social-accounts") { u ->
            val type = obj.str("type")?.uppercase()?.takeIf { it == "TWITTER" || it == "FACEBOOK" } ?: throw Http(400, "type must be TWITTER or FACEBOOK")
            if (obj.str("token").isNullOrBlank()) throw Http(400, "token required")
            if (u.social.any { it["type"] == type }) throw Http(409, "already connected")
            u.social += mutableMapOf("id" to s.next(), "type" to type, "status" to "ACTIVE"); null
        },
        a("PATCH", "/v1/authenticated-user/social-accounts/{id}/status") { u ->
            val st = obj.str("status")?.takeIf { it == "ACTIVE" || it == "INACTIVE" } ?: throw Http(400, "status must be ACTIVE or INACTIVE")
            (u.social.firstOrNull { it["id"] == id("id") } ?: throw Http(404, "no such account"))["status"] = st; null
        },
        a("DELETE", "/v1/authenticated-user/social-accounts/{id}") { u -> if (!u.social.removeIf { it["id"] == id("id") }) throw Http(404, "no such account"); null },
        // endregion

        // region events
        a("GET", "/v1/events/summary") { u ->
            fun sec(l: List<J>) = mapOf("totalCount" to l.size, "events" to l.take(5).map { s.eventDto(it, u) })
            mapOf("owned" to sec(s.owned(u)), "reserved" to sec(s.reserved(u)), "scheduled" to sec(s.scheduled()), "archived" to sec(s.archived()),
                "banners" to s.data.a("banners").mapIndexed { i, b -> b + ("image" to s.img("banners/$i.png")) })
        },
        a("GET", "/v1/events/owned") { u -> events(u, s.owned(u)) },
        a("GET", "/v1/events/reserved") { u -> events(u, s.reserved(u)) },
        a("GET", "/v1/events/scheduled") { u -> events(u, s.scheduled()) },
        a("GET", "/v1/events/archived") { u -> events(u, s.archived()) },
        a("GET", "/v1/events/{id}") { u -> s.eventDto(event(), u) },
        a("GET", "/v1/events/{id}/participants") { _ -> page(s.appsOf(event(), "RESERVED").mapNotNull { s.user(it.user) }) { s.userDto(it) } },
        a("POST", "/v1/events/{id}/forms/{form}/applications") { u ->
            val e = event(); val f = s.form(e, id("form")) ?: throw Http(404, "no such form")
            s.draw(e)
            if (!s.applicable(e, f)) throw Http(409, "applications are closed")
            if (s.appsOf(e, "RESERVED", "WAITING").any { it.user == u.id }) throw Http(409, "already applied")
            val ap = App(s.next(), id("id"), id("form"), u.id, "CONFIRM", uuid(), s.now()).also { s.apps += it }
            val charge = f.n("charge")!!; val consume = minOf(charge, u.tickets)
            mapOf("id" to ap.id, "invoice" to mapOf("tickets" to mapOf("held" to u.tickets, "consume" to consume, "purchase" to charge - consume),
                "purchaseAmount" to mapOf("amount" to (charge - consume) * 3000, "currency" to "JPY")),
                "policy" to "キャンセル期限までは参加チケットを返却してキャンセルできます。期限を過ぎたキャンセルはできません。",
                "cancellationDueDate" to ldt(s.at(f.n("due")!!)), "token" to ap.token)
        },
        a("PUT", "/v1/events/{id}/forms/{form}/applications/{app}") { u ->
            val (e, f, ap) = app(u)
            if (obj.str("token") != ap.token) throw Http(400, "token does not match")
            if (ap.status != "CONFIRM") throw Http(409, "already committed")
            val full = s.apps.count { it.form == ap.form && it.status == "RESERVED" } >= f.n("capacity")!!
            ap.status = if (f.s("type") == "LOTTERY" || full) "WAITING" else "RESERVED"; ap.at = s.now()
            ap.paid = minOf(f.n("charge")!!, u.tickets); u.tickets -= ap.paid
            s.notify(u.id, "「${e.s("title")}」" + when { ap.status == "RESERVED" -> "の参加が確定しました"; f.s("type") == "LOTTERY" -> "の抽選に申し込みました"; else -> "のキャンセル待ちに登録しました" },
                "np-academia://events/${e.n("id")}")
            null
        },
        a("DELETE", "/v1/events/{id}/forms/{form}/applications/{app}") { u ->
            val (e, f, ap) = app(u)
            if (ap.status !in listOf("CONFIRM", "RESERVED", "WAITING")) throw Http(409, "not an active application")
            if (ap.status != "CONFIRM" && !s.cancellable(e, f)) throw Http(409, "cancellation due date has passed")
            val was = ap.status; ap.status = "CANCELLED"; u.tickets += ap.paid; ap.paid = 0
            if (was == "RESERVED" && f.s("type") == "IMMEDIATE") s.apps.firstOrNull { it.form == ap.form && it.status == "WAITING" }?.let {
                it.status = "RESERVED"; s.notify(it.user, "「${e.s("title")}」のキャンセル待ちが繰り上がり、参加が確定しました", "np-academia://events/${e.n("id")}")
            }
            if (was != "CONFIRM") s.notify(u.id, "「${e.s("title")}」の申し込みをキャンセルしました", "np-academia://events/${e.n("id")}")
            null
        },
        // endregion

        // region favorites, home, professors
        a("GET", "/v2/users/{id}/favorites") { _ -> page(target().favs.reversed().mapNotNull { s.favDto(it) }) { it } },
        a("POST", "/v2/users/{id}/favorites") { u ->
            own(u)
            val type = obj.str("type")?.takeIf { it == "ON_DEMAND_MOVIE_SERIES" || it == "VIDEO_SERIES" } ?: throw Http(400, "bad type")
            val cid = obj.lng("contentId")?.takeIf { s.seriesOf(it) != null } ?: throw Http(404, "no such series")
            if (u.favs.none { it.contentId == cid }) u.favs += Fav(s.next(), type, cid)
            null
        },
        a("PATCH", "/v2/users/{id}/favorites") { u ->
            own(u)
            val cid = obj.lng("contentId") ?: throw Http(400, "contentId required")
            if (obj.bool("delete") == true) u.favs.removeIf { it.contentId == cid }
            else if (u.favs.none { it.contentId == cid }) u.favs += Fav(s.next(), obj.str("type") ?: "VIDEO_SERIES", s.seriesOf(cid)?.let { cid } ?: throw Http(404, "no such series"))
            null
        },
        a("DELETE", "/v2/users/{id}/favorites/{fid}") { u -> own(u); if (!u.favs.removeIf { it.id == id("fid") }) throw Http(404, "no such favorite"); null },
        a("GET", "/v2/home/summary") { u ->
            fun ser(l: List<J>) = l.take(10).map { s.seriesDto(it, u) }
            mapOf("banners" to s.data.a("banners").mapIndexed { i, b -> b + ("image" to s.img("banners/$i.png")) },
                "professors" to professors().map { s.userDto(it) }, "events" to s.scheduled().take(5).map { s.eventDto(it, u) },
                "moocSeries" to ser(s.publicSeries().filter { it.s("type") == "MOOC" }), "eventSeries" to ser(s.publicSeries().filter { it.s("type") == "EVENT" }),
                "topicSeries" to ser(s.publicSeries().filter { it["topic"] == true }), "trendingSeries" to ser(s.trending()),
                "personalizedSeries" to ser(s.personalized(u)), "featuredCategories" to s.data.a("featuredCategories").map { s.featured(it, u) })
        },
        a("GET", "/v2/professors/recommended") { u ->
            page(professors().sortedByDescending { p -> s.publicSeries().count { p.id in it.ids("speakers") && it.ids("tags").any { t -> t in u.tags } } }) { s.userDto(it) }
        },
        a("GET", "/v2/professors") { _ ->
            page(if (q("sortType") == "KANA") professors().sortedBy { it.c!!.s("displayNameKana") } else professors().sortedByDescending { it.c!!.s("joined") }) { s.userDto(it) }
        },
        a("GET", "/v2/professors/{id}/summary") { u ->
            val p = target().takeIf { it.professor } ?: throw Http(404, "not a professor")
            mapOf("professor" to s.userDto(p), "events" to (s.scheduled() + s.archived()).filter { p.id in it.ids("speakers") }.map { s.eventDto(it, u) },
                "moocSeries" to byProfessor(p, "MOOC").map { s.seriesDto(it, u) }, "eventSeries" to byProfessor(p, "EVENT").map { s.seriesDto(it, u) })
        },
        a("GET", "/v2/professors/{id}") { _ -> s.userDto(target().takeIf { it.professor } ?: throw Http(404, "not a professor")) },
        // endregion

        // region push
        a("GET", "/v1/push-notification/topics") { u -> s.data.a("topics").map { it + ("enabled" to (u.topics[it.n("id")] ?: it["enabled"])) } },
        a("PATCH", "/v1/push-notification/topics") { u ->
            val list = (json as? List<*>)?.map { it as J } ?: throw Http(400, "list body expected")
            list.forEach { t -> if (s.data.a("topics").none { it.n("id") == t.lng("id") }) throw Http(400, "no such topic ${t["id"]}") }
            list.forEach { u.topics[it.lng("id")!!] = it.bool("enabled") ?: false }
            null
        },
        a("POST", "/v1/push-notification/devices") { u ->
            val type = obj.str("type")?.takeIf { it == "ANDROID" || it == "IOS" } ?: throw Http(400, "type must be ANDROID or IOS")
            val token = obj.str("token")?.takeIf { it.isNotBlank() } ?: throw Http(400, "token required")
            u.devices.removeIf { it["token"] == token }; u.devices += mapOf("type" to type, "token" to token, "adId" to obj.str("adId"))
            null
        },
        // endregion

        // region users, mutes, tags
        a("GET", "/v1/users/{id}") { u -> target().let { s.userDto(it, it == u) } },
        a("GET", "/v1/users/{id}/profile") { u ->
            val t = target()
            mapOf("id" to t.id, "displayName" to t.name, "displayTitle" to t.title, "company" to t.prof["company"], "title" to t.prof["title"],
                "icon" to mapOf("url" to s.icon(t)), "profile" to t.prof["profile"], "tickets" to if (t == u) u.tickets else null,
                "connections" to t.connections.mapNotNull { s.user(it) }.map { mapOf("id" to it.id, "user" to s.userDto(it)) },
                "participatedEvents" to s.participated(t).map { s.eventDto(it, u) })
        },
        a("GET", "/v1/users/{id}/events/participated") { u -> events(u, s.participated(target())) },
        a("GET", "/v1/users/{id}/connections") { _ -> page(target().connections.mapNotNull { s.user(it) }) { mapOf("id" to it.id, "user" to s.userDto(it)) } },
        a("GET", "/v1/users/{id}/muted-users") { u -> own(u); page(u.mutes.mapNotNull { s.user(it) }) { s.userDto(it) } },
        a("POST", "/v1/users/{id}/muted-users") { u ->
            own(u)
            val m = obj.lng("userId")?.let { s.user(it) } ?: throw Http(404, "no such user")
            if (m == u) throw Http(400, "cannot mute yourself")
            if (m.id !in u.mutes) u.mutes += m.id
            null
        },
        a("DELETE", "/v1/users/{id}/muted-users/{mid}") { u -> own(u); if (!u.mutes.remove(id("mid"))) throw Http(404, "not muted"); null },
        a("GET", "/v1/tags") { _ -> s.tags },
        a("GET", "/v2/users/{id}/user-tags") { _ -> target().tags.mapNotNull { t -> s.tags.firstOrNull { it.n("id") == t } }.map { mapOf("tagId" to it["id"], "name" to it["name"], "displayName" to it["displayName"]) } },
        a("PATCH", "/v2/users/{id}/user-tags") { u ->
            own(u)
            val ids = (obj["tagIds"] as? List<*>)?.map { (it as? Number)?.toLong() ?: throw Http(400, "bad tag id") } ?: throw Http(400, "tagIds required")
            ids.forEach { i -> if (s.tags.none { it.n("id") == i }) throw Http(400, "no such tag $i") }
            u.tags.clear(); u.tags += ids.distinct()
            null
        },
        // endregion

        // region video series
        a("GET", "/v1/video-series/viewing") { u -> seriesPage(u, s.history(u, true)) },
        a("GET", "/v1/video-series/histories") { u -> seriesPage(u, s.history(u, false)) },
        a("GET", "/v1/video-series/moocs") { u -> seriesPage(u, s.publicSeries().filter { it.s("type") == "MOOC" }) },
        a("GET", "/v1/video-series/events") { u -> seriesPage(u, s.publicSeries().filter { it.s("type") == "EVENT" }) },
        a("GET", "/v1/video-series/trending") { u -> seriesPage(u, s.trending()) },
        a("GET", "/v1/video-series/personalized") { u -> seriesPage(u, s.personalized(u)) },
        a("GET", "/v1/video-series/featured-categories") { u -> seriesPage(u, s.data.a("featuredCategories").flatMap { it.ids("series") }.distinct().mapNotNull { s.seriesOf(it) }) },
        a("GET", "/v1/video-series/featured-categories/{id}") { u -> s.featured(s.data.a("featuredCategories").firstOrNull { it.n("id") == id("id") } ?: throw Http(404, "no such category"), u) },
        a("GET", "/v1/video-series/status") { _ ->
            query["id"].orEmpty().mapNotNull { it.toLongOrNull() }.map { mapOf("id" to it, "status" to if (s.seriesOf(it) != null) "PUBLISHED" else "PRIVATE") }
        },
        a("GET", "/v1/video-series/{id}") { u -> s.seriesDto(series(), u) },
        a("GET", "/v1/video-series/{id}/related") { u ->
            val sr = series()
            seriesPage(u, s.publicSeries().filter { it != sr && (it.ids("tags").any { t -> t in sr.ids("tags") } || it.ids("speakers").any { p -> p in sr.ids("speakers") }) })
        },
        a("PUT", "$path/progress") { u ->
            val (sr, v) = video()
            val pc = obj.str("progress")?.toBigDecimalOrNull()?.max(BigDecimal.ZERO)?.min(BigDecimal(100)) ?: throw Http(400, "progress required")
            val old = u.progress[v.n("id")!!]
            u.progress.remove(v.n("id")!!)
            u.progress[v.n("id")!!] = Prog(sr.n("id")!!, pc, s.now(), old?.finished == true || pc >= BigDecimal(95))
            null
        },
        a("GET", "$path/comments") { u ->
            val vid = video().second.n("id")
            val list = s.comments.filter { it.videoId == vid && it.user !in u.mutes }.sortedByDescending { it.at }
            page(if (q("sortType") == "RECOMMENDED") list.sortedByDescending { c -> c.reactions.values.sumOf { it.size } } else list) { s.commentDto(it, u) }
        },
        a("POST", "$path/comments") { u -> val (sr, v) = video(); s.comments += Comment(s.next(), sr.n("id")!!, v.n("id")!!, u.id, message(), s.now()); null },
        a("PATCH", "$path/comments/{cid}") { u -> comment(u, true).message = message(); null },
        a("DELETE", "$path/comments/{cid}") { u -> s.comments.remove(comment(u, true)); null },
        a("POST", "$path/comments/{cid}/reactions") { u ->
            val c = comment(u, false)
            val sym = obj.str("symbol")?.takeIf { it.isNotBlank() } ?: throw Http(400, "symbol required")
            if (c.reactions.getOrPut(sym) { mutableSetOf() }.add(u.id) && c.user != u.id && s.user(c.user)?.c == null)
                s.notify(c.user, "${u.name}さんがあなたのコメントに$sym しました", "np-academia://series/${c.seriesId}/movies/${c.videoId}")
            null
        },
        a("DELETE", "$path/comments/{cid}/reactions/{symbol}") { u -> if (comment(u, false).reactions[p["symbol"]]?.remove(u.id) != true) throw Http(404, "no such reaction"); null },
        a("GET", "$path/notes") { u -> u.notes[video().second.n("id")].orEmpty().map { mapOf("id" to it.id, "body" to it.body, "createdAt" to zdt(it.at)) } },
        a("POST", "$path/notes") { u ->
            val body = obj.str("body")?.takeIf { it.isNotBlank() } ?: throw Http(400, "body required")
            u.notes.getOrPut(video().second.n("id")!!) { mutableListOf() } += Note(s.next(), body, s.now()); null
        },
        a("PATCH", "$path/notes/{nid}") { u -> note(u).body = obj.str("body")?.takeIf { it.isNotBlank() } ?: throw Http(400, "body required"); null },
        a("DELETE", "$path/notes/{nid}") { u -> val n = note(u); u.notes[video().second.n("id")]!!.remove(n); null }
        // endregion
    )
}
