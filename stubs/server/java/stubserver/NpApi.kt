// Stand-in for the app's NP (account) server: sign-up, Basic login, self, academia token, social accounts, profiles, picks.
package stubserver

import java.util.Base64

/** Every NP answer carries the XSRF-TOKEN cookie; a CSRF-marked call that sends an X-XSRF-TOKEN this server never issued gets 403. */
fun Call.xsrf(s: Store, check: Boolean) {
    val sent = h("X-XSRF-TOKEN")
    val t = sent?.takeIf { it in s.xsrf } ?: cookie("XSRF-TOKEN")?.takeIf { it in s.xsrf } ?: uuid().also { s.xsrf += it }
    out += "Set-Cookie" to "XSRF-TOKEN=$t; Path=/"
    if (check && sent != null && sent !in s.xsrf) throw Http(403, "bad XSRF token")
}

/** The Authorization header verbatim: `Basic base64(mail-or-username:password-or-sns-token)`; without one, the `s` session cookie. */
fun Call.npUser(s: Store): User {
    val a = h("Authorization")
    val u = if (a == null) cookie("s")?.let { c -> s.users.values.firstOrNull { it.session == c } }
    else if (!a.startsWith("Basic ", true)) null
    else runCatching { String(Base64.getDecoder().decode(a.substring(6).trim())) }.getOrNull()
        ?.let { s.login(it.substringBefore(":"), it.substringAfter(":", "")) }
    u ?: throw Http(401, "unauthorized")
    out += "Set-Cookie" to "s=${u.session}; Path=/; HttpOnly"
    return u
}

fun npRoutes(s: Store): List<Route> {
    fun open(m: String, path: String, csrf: Boolean = true, h: Call.() -> Any?) = Route(m, path) { xsrf(s, csrf); h() }
    fun auth(m: String, path: String, csrf: Boolean = true, h: Call.(User) -> Any?) = Route(m, path) { xsrf(s, csrf); h(npUser(s)) }
    val profileKeys = listOf("userName", "firstName", "lastName", "company", "title", "profile", "sex", "birthYear", "birthMonth", "jobCategory")
    fun Call.update(u: User, keys: List<String>) {
        val b = obj
        b.lng("userId")?.let { if (it != u.id) throw Http(403, "not your profile") }
        b.str("sex")?.let { x -> if (s.data.a("sexes").none { it.s("value") == x }) throw Http(400, "unknown sex") }
        b.str("jobCategory")?.let { x -> if (s.data.a("jobCategories").none { it.s("value") == x }) throw Http(400, "unknown job category") }
        keys.filter { it in b }.forEach { k -> if (k == "userName") b.str(k)?.let { u.userName = it } else u.prof[k] = if (k.startsWith("birth")) b.lng(k) else b.str(k) }
    }
    fun Call.sns(): String = p["sns"]!!.also { if (it != "facebook" && it != "twitter") throw Http(404, "unknown service") }
    fun Call.token(): String = obj.str("accessToken", "access_token")?.takeIf { it.isNotBlank() } ?: throw Http(400, "accessToken required")
    fun Call.secret(): String? = obj.str("secret", "access_token_secret")
    fun Call.linked(sns: String) = token().let { t -> s.users.values.firstOrNull { if (sns == "facebook") it.fb == t else it.tw == t && it.twSecret == secret() } }
    fun Call.link(u: User, sns: String) { if (sns == "facebook") u.fb = token() else { u.tw = token(); u.twSecret = secret() } }
    fun Call.signIn(u: User, sns: String, new: Boolean) = mapOf("username" to u.userName, "token" to u.snsToken,
        "snsUsername" to "${sns}_" + token().filter { it.isLetterOrDigit() }.take(8), "newAccount" to new)
    fun seriesOfUrl(url: String) = Regex("/academia/moocs/(\\d+)").find(url)?.let { s.seriesOf(it.groupValues[1].toLong()) }

    return listOf(
        auth("GET", "/academia/token", false) { u -> uuid().also { s.tokens[it] = u.id }.let { mapOf("token" to it) } },
        auth("POST", "/academia/mail/register") { u ->
            val mail = obj.str("mailAddress", "mail_address")?.takeIf { "@" in it } ?: throw Http(400, "mailAddress required")
            u.academiaRequests += mapOf("mailAddress" to mail, "triggerType" to obj.str("triggerType", "trigger_type"), "targetId" to obj.lng("targetId", "trigger_id"), "at" to zdt(s.now()))
            null
        },
        open("POST", "/self") {
            val mail = obj.str("mailAddress", "mail_address")?.takeIf { "@" in it } ?: throw Http(400, "mailAddress required")
            val pw = obj.str("password", "raw_password")?.takeIf { it.length >= 8 } ?: throw Http(400, "password too short")
            if (s.byMail(mail) != null) throw Http(409, "mailAddress already registered")
            s.newUser().apply { this.mail = mail; password = pw }
            null
        },
        auth("PUT", "/self") { u ->
            obj.lng("user", "uid")?.let { if (it != 0L && it != u.id) throw Http(403, "not your account") }
            val mail = obj.str("mailAddress", "mail_address")?.takeIf { "@" in it } ?: throw Http(400, "mailAddress required")
            val pw = obj.str("password", "raw_password")?.takeIf { it.length >= 8 } ?: throw Http(400, "password too short")
            if (s.byMail(mail).let { it != null && it != u }) throw Http(409, "mailAddress already registered")
            u.mail = mail; u.password = pw
            null
        },
        auth("GET", "/self", false) { u ->
            if (h("X-API-Version") == "2") mapOf("socialStatus" to mapOf("hasTwitter" to (u.tw != null), "hasFacebook" to (u.fb != null), "hasLinkedIn" to false),
                "self" to s.userDto(u, true))
            else s.userDto(u, true)
        },
        auth("GET", "/self/pick", false) { u ->
            val url = q("url") ?: throw Http(400, "url required")
            val comment = u.picks[url] ?: throw Http(404, "not picked")
            val sr = seriesOfUrl(url)
            mapOf("news" to s.news.getOrPut(url) { s.next() }, "url" to url, "title" to sr?.s("title"), "summary" to sr?.s("description"), "comment" to comment)
        },
        auth("PUT", "/self/profile/cover") { u -> if (body.isEmpty()) throw Http(400, "image required"); u.cover = body; u.imgV++; null },
        auth("PUT", "/self/cover") { u -> if (body.isEmpty()) throw Http(400, "image required"); u.icon = body; u.imgV++; null },
        auth("GET", "/users/{userId}", false) { u -> s.user(id("userId"))?.let { s.userDto(it, it == u) } ?: throw Http(404, "no such user") },
        open("POST", "/social/login/{sns}") { val sns = sns(); linked(sns)?.let { signIn(it, sns, false) } ?: throw Http(404, "no account for this $sns login") },
        open("POST", "/social/signup/{sns}") {
            val sns = sns()
            if (linked(sns) != null || (sns == "twitter" && s.users.values.any { it.tw == token() })) throw Http(409, "already registered")
            val u = obj.lng("preliminaryUserId", "preliminary_user_id")?.let { s.user(it) }?.takeIf { it.c == null && it.fb == null && it.tw == null } ?: s.newUser()
            link(u, sns); signIn(u, sns, true)
        },
        auth("POST", "/social/connect/{sns}") { u ->
            val sns = sns()
            if (linked(sns).let { it != null && it != u } || (sns == "twitter" && s.users.values.any { it.tw == token() && it != u })) throw Http(409, "linked to another account")
            link(u, sns); null
        },
        auth("DELETE", "/social/{sns}") { u ->
            val fb = sns() == "facebook"
            if ((if (fb) u.fb else u.tw) == null) throw Http(404, "not connected")
            if (u.mail == null && (if (fb) u.tw else u.fb) == null) throw Http(409, "last way to log in")
            if (fb) u.fb = null else { u.tw = null; u.twSecret = null }
            null
        },
        auth("GET", "/profile", false) { u ->
            mapOf("userId" to u.id, "userName" to u.userName) + profileKeys.drop(1).associateWith { u.prof[it] } +
                mapOf("sexes" to s.data["sexes"], "jobCategories" to s.data["jobCategories"], "coverPath" to s.cover(u))
        },
        auth("PUT", "/profile") { u -> update(u, profileKeys); null },
        auth("GET", "/register/profile") { u ->
            mapOf("userId" to u.id, "mailAddress" to u.mail) + listOf("firstName", "lastName", "company", "birthYear", "birthMonth", "sex", "title").associateWith { u.prof[it] } +
                mapOf("sexes" to s.data["sexes"])
        },
        auth("PUT", "/register/profile") { u -> update(u, listOf("firstName", "lastName", "company", "birthYear", "birthMonth", "sex", "title")); null },
        auth("POST", "/pages/pick") { u ->
            val b = obj
            b.lng("userId", "user_id")?.let { if (it != u.id) throw Http(403, "not your pick") }
            val url = b.str("url", "pick_url")?.takeIf { it.startsWith("http") } ?: throw Http(400, "url required")
            u.picks[url] = b.str("comment") ?: ""
            val tw = b.bool("publishToTwitter", "publish_to_twitter") == true && u.tw != null
            val fb = b.bool("publishToFacebook", "publish_to_facebook") == true && u.fb != null
            val id = s.news.getOrPut(url) { s.next() }
            mapOf("news" to id, "twitterSuccess" to tw, "facebookSuccess" to fb, "linkedInSuccess" to false,
                "encourage" to "${s.users.values.count { url in it.picks }}人目のピックです", "urlForShare" to "https://mediasite.example/news/$id")
        })
}
