package app.lorlaro.mail.data

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import app.lorlaro.mail.ui.theme.Palette
import org.json.JSONArray
import org.json.JSONObject

object Json {
    /**
     * Null, empty or unparseable input yields an empty list rather than throwing.
     */
    fun strings(s: String?): List<String> =
        if (s.isNullOrEmpty()) emptyList() else runCatching {
            val a = JSONArray(s)
            List(a.length()) { a.getString(it) }
        }.getOrDefault(emptyList())

    // null when the key is missing or explicitly null
    private fun JSONObject.str(k: String): String? = if (has(k) && !isNull(k)) getString(k) else null

    fun server(s: ServerConfig): JSONObject = JSONObject()
        .put("host", s.host).put("port", s.port)
        .put("security", s.security.name).put("username", s.username)

    /**
     * Every key is required. A missing key, or a security name that is not a Security constant,
     * throws.
     */
    fun server(o: JSONObject) = ServerConfig(
        host = o.getString("host"),
        port = o.getInt("port"),
        security = Security.valueOf(o.getString("security")),
        username = o.getString("username"),
    )

    /**
     * org.json's put with a null value removes the key, so nullable fields such as provider or
     * syncError are left out. They are read back through str as null.
     */
    fun account(a: Account): JSONObject = JSONObject()
        .put("id", a.id).put("email", a.email).put("displayName", a.displayName)
        .put("name", a.name).put("color", a.colorArgb)
        .put("imap", server(a.imap)).put("smtp", server(a.smtp))
        .put("provider", a.provider)
        .put("auth", a.auth.name).put("oauthProvider", a.oauthProvider)
        .put("includeInAll", a.includeInAll).put("notify", a.notify).put("saveSent", a.saveSent)
        .put("sigNew", a.sigNew).put("sigReply", a.sigReply)
        .put("lastSync", a.lastSync).put("syncError", a.syncError)
        .put("aliases", JSONArray().apply {
            a.aliases.forEach {
                put(JSONObject().put("name", it.name).put("email", it.email)
                    .put("sigNew", it.sigNew).put("sigReply", it.sigReply))
            }
        })
        .put("maxSend", a.maxSend).put("notMine", JSONArray(a.notMine))

    /**
     * A missing id, email, imap or smtp, or an unknown security name inside either server, throws
     * out of this function. Other fields fall back: auth to Password, includeInAll, notify and
     * saveSent to true, and numbers to 0.
     */
    fun account(o: JSONObject) = Account(
        id = o.getString("id"), email = o.getString("email"),
        displayName = o.optString("displayName"), name = o.optString("name"),
        colorArgb = o.optInt("color"),
        imap = server(o.getJSONObject("imap")), smtp = server(o.getJSONObject("smtp")),
        provider = o.str("provider"),
        auth = runCatching { AuthKind.valueOf(o.optString("auth", AuthKind.Password.name)) }
            .getOrDefault(AuthKind.Password), oauthProvider = o.str("oauthProvider"),
        includeInAll = o.optBoolean("includeInAll", true),
        notify = o.optBoolean("notify", true), saveSent = o.optBoolean("saveSent", true),
        sigNew = o.str("sigNew"), sigReply = o.str("sigReply"),
        lastSync = o.optLong("lastSync"), syncError = o.str("syncError"),
        aliases = o.optJSONArray("aliases")?.let { aa ->
            (0 until aa.length()).mapNotNull { i ->
                runCatching {
                    // A malformed alias, or one without an email, is dropped and the remaining
                    // aliases are kept.
                    val v = aa.getJSONObject(i)
                    Identity(v.optString("name"), v.getString("email"),
                        v.str("sigNew"), v.str("sigReply"))
                }.getOrNull()
            }
        } ?: emptyList(),
        maxSend = o.optLong("maxSend"),
        notMine = o.optJSONArray("notMine")?.let { a ->
            List(a.length()) { a.getString(it) }
        } ?: emptyList(),
    )

    // attachments as a JSON array [{name,size,mime,part}]
    fun atts(l: List<AttachmentInfo>): JSONArray {
        val a = JSONArray(); l.forEach {
            a.put(JSONObject().put("name", it.name).put("size", it.size).put("mime", it.mime).put("part", it.part))
        }; return a
    }

    /**
     * One malformed entry discards the whole list. Signatures and rules drop only the bad entry.
     */
    fun atts(s: String?): List<AttachmentInfo> =
        if (s.isNullOrEmpty()) emptyList() else runCatching {
            val a = JSONArray(s); List(a.length()) { i -> a.getJSONObject(i).let {
                AttachmentInfo(it.getString("name"), it.getLong("size"), it.getString("mime"), it.getString("part")) } }
        }.getOrDefault(emptyList())

    private fun att(a: Attachment) = JSONObject().put("name", a.name).put("size", a.size)
        .put("kind", a.kind.name).put("path", a.path).put("mime", a.mime).put("bytes", a.bytes)

    /**
     * size is stored as a string, unlike AttachmentInfo's Long size. An unknown kind becomes FILE,
     * and a missing bytes count becomes 0.
     */
    private fun att(o: JSONObject) = Attachment(
        name = o.getString("name"), size = o.getString("size"),
        kind = runCatching { FileKind.valueOf(o.getString("kind")) }.getOrDefault(FileKind.FILE),
        path = o.str("path"), mime = o.optString("mime"), bytes = o.optLong("bytes"))

    fun outgoing(o: Outgoing): JSONObject = JSONObject()
        .put("id", o.id).put("accountId", o.accountId)
        .put("to", JSONArray(o.to)).put("cc", JSONArray(o.cc)).put("bcc", JSONArray(o.bcc))
        .put("subject", o.subject).put("body", o.body).put("bodyHtml", o.bodyHtml)
        .put("quoted", o.quoted).put("signatureId", o.signatureId)
        .put("attachments", JSONArray().apply { o.attachments.forEach { put(att(it)) } })
        .put("inReplyTo", o.inReplyTo).put("references", o.references).put("replyToId", o.replyToId)
        .put("highPriority", o.highPriority).put("receipt", o.receipt).put("plain", o.plain)
        .put("fromEmail", o.fromEmail).put("fromName", o.fromName)
        .put("calendar", o.calendar).put("calendarMethod", o.calendarMethod)
        .put("state", o.state.name).put("sendAt", o.sendAt).put("error", o.error)
        .put("updated", o.updated).put("draftMessageId", o.draftMessageId)

    /**
     * Only id and accountId are required. A missing or unknown state falls back to Draft, the
     * flags to false and the times to 0.
     */
    fun outgoing(o: JSONObject) = Outgoing(
        id = o.getString("id"), accountId = o.getString("accountId"),
        to = outgoingList(o, "to"), cc = outgoingList(o, "cc"), bcc = outgoingList(o, "bcc"),
        subject = o.optString("subject"), body = o.optString("body"),
        bodyHtml = o.str("bodyHtml"), quoted = o.str("quoted"),
        signatureId = o.str("signatureId"),
        attachments = o.optJSONArray("attachments")?.let { a ->
            List(a.length()) { att(a.getJSONObject(it)) }
        } ?: emptyList(),
        inReplyTo = o.str("inReplyTo"), references = o.str("references"),
        replyToId = o.str("replyToId"),
        highPriority = o.optBoolean("highPriority"), receipt = o.optBoolean("receipt"), plain = o.optBoolean("plain"),
        fromEmail = o.str("fromEmail"), fromName = o.str("fromName"),
        calendar = o.str("calendar"), calendarMethod = o.str("calendarMethod"),
        state = runCatching { OutState.valueOf(o.getString("state")) }.getOrDefault(OutState.Draft),
        sendAt = o.optLong("sendAt"), error = o.str("error"), updated = o.optLong("updated"),
        draftMessageId = o.str("draftMessageId"),
    )

    fun signatures(l: List<Signature>): String = JSONArray().apply {
        l.forEach { put(JSONObject().put("id", it.id).put("label", it.label).put("layout", it.layout.name)
            .put("name", it.name).put("title", it.title).put("company", it.company)
            .put("phone", it.phone).put("web", it.web).put("color", sigColorOut(it.color))
            .put("disclaimer", it.disclaimer).put("text", it.text).put("html", it.html)) }
    }.toString()

    // writes the colour as a `#AARRGGBB` hex string
    private fun sigColorOut(c: Color): String = "#%08X".format(c.toArgb())

    // reads a hex string, a negative decimal or an unsigned decimal; anything else falls back to blue
    private fun sigColorIn(v: String?): Color {
        // A null or blank value becomes "" and so falls to the blue default below. Any parse
        // failure does too.
        val s = v?.trim().orEmpty()
        return runCatching {
            when {
                // A hex string is parsed as a Long and narrowed to the ARGB Int, so "#FF0000FF"
                // gives 4278190335, then -16776961, opaque blue. This mirrors sigColorOut.
                s.startsWith("#") -> Color(s.substring(1).toLong(16).toInt())
                // Decimal forms are taken as Compose's packed 64-bit colour value, not ARGB. A
                // negative one is read as a signed Long and reinterpreted bit for bit as that
                // ULong.
                s.startsWith("-") -> Color(s.toLong().toULong())
                s.isNotEmpty() -> Color(s.toULong())
                else -> Palette.sigBlue
            }
        }.getOrDefault(Palette.sigBlue)
    }

    fun signatures(s: String?): List<Signature> = if (s.isNullOrEmpty()) emptyList() else runCatching {
        // Each entry is parsed on its own. One that is not an object or has no id is skipped, and
        // the rest are kept.
        val a = JSONArray(s); (0 until a.length()).mapNotNull { i -> runCatching {
            val o = a.getJSONObject(i)
            // A blank label becomes "Signature". html is null when it is absent, JSON null or
            // blank.
            Signature(
                id = o.getString("id"), label = o.optString("label").ifBlank { "Signature" },
                layout = runCatching { SigLayout.valueOf(o.getString("layout")) }.getOrDefault(SigLayout.Minimal),
                name = o.optString("name"), title = o.optString("title"), company = o.optString("company"),
                phone = o.optString("phone"), web = o.optString("web"), color = sigColorIn(o.optString("color")),
                disclaimer = o.optBoolean("disclaimer"), text = o.optString("text"),
                html = if (o.isNull("html")) null else o.optString("html").takeIf { it.isNotBlank() },
            )
        }.getOrNull() }
    }.getOrDefault(emptyList())

    fun templates(l: List<Template>): String = JSONArray().apply {
        l.forEach { put(JSONObject().put("id", it.id).put("name", it.name)
            .put("body", it.body).put("html", it.html)) }
    }.toString()

    /**
     * Unlike the other list readers, this returns null rather than an empty list for null, empty
     * or unparseable input. Callers can tell "nothing stored" from "[]", which yields an empty
     * list.
     */
    fun templates(s: String?): List<Template>? = if (s.isNullOrEmpty()) null else runCatching {
        val a = JSONArray(s); (0 until a.length()).mapNotNull { i -> runCatching {
            val o = a.getJSONObject(i)
            Template(o.getString("id"), o.optString("name"), o.optString("body"),
                if (o.isNull("html")) null else o.optString("html").takeIf { it.isNotBlank() })
        }.getOrNull() }
    }.getOrNull()

    fun rules(l: List<Rule>): String = JSONArray().apply {
        l.forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("enabled", it.enabled)
            .put("accountId", it.accountId).put("field", it.field.name).put("value", it.value)
            .put("action", it.action.name).put("target", it.target).put("blocked", it.blocked)) }
    }.toString()

    fun rules(s: String?): List<Rule> = if (s.isNullOrEmpty()) emptyList() else runCatching {
        val a = JSONArray(s); (0 until a.length()).mapNotNull { i -> runCatching {
            val o = a.getJSONObject(i)
            // A rule needs an id and a name. enabled defaults to true, an unknown field to From
            // and an unknown action to Move. Malformed rules are skipped one at a time.
            Rule(o.getString("id"), o.getString("name"), o.optBoolean("enabled", true),
                o.str("accountId"),
                field = runCatching { RuleField.valueOf(o.getString("field")) }.getOrDefault(RuleField.From),
                value = o.optString("value"),
                action = runCatching { RuleAction.valueOf(o.getString("action")) }.getOrDefault(RuleAction.Move),
                target = o.str("target"), blocked = o.optBoolean("blocked"))
        }.getOrNull() }
    }.getOrDefault(emptyList())

    fun settings(s: MailSettings): String = JSONObject()
        .put("focusedInbox", s.focusedInbox).put("showAvatars", s.showAvatars)
        .put("previewLines", s.previewLines).put("threading", s.threading)
        .put("markReadOnOpen", s.markReadOnOpen)
        .put("swipeR", s.swipeR.name).put("swipeL", s.swipeL.name).put("swipeLLong", s.swipeLLong.name)
        .put("confirmDelete", s.confirmDelete).put("loadRemote", s.loadRemote)
        .put("darkMessages", s.darkMessages).put("undoSend", s.undoSend).put("notifMode", s.notifMode.name)
        .put("quietHours", s.quietHours).put("notifPreview", s.notifPreview).put("defaultAccount", s.defaultAccount)
        .put("notifSound", s.notifSound).put("notifSoundName", s.notifSoundName)
        .put("quoteReply", s.quoteReply).put("replyGreeting", s.replyGreeting)
        .put("greeting", s.greeting).put("replyWindow", s.replyWindow)
        .put("quickReplies", s.quickReplies).put("bccSelf", s.bccSelf)
        .put("warnAttachment", s.warnAttachment).put("plainText", s.plainText)
        .put("sort", s.sort.name)
        .put("sigDash", s.sigDash).put("syncMinutes", s.syncMinutes).put("wifiOnly", s.wifiOnly)
        .put("perFolder", s.perFolder).put("appLock", s.appLock).put("lockAfterSec", s.lockAfterSec)
        .put("secureScreen", s.secureScreen).put("hiddenSmart", JSONArray(s.hiddenSmart.toList()))
        .put("twoPane", s.twoPane).put("foldAnimation", s.foldAnimation).put("syncDrafts", s.syncDrafts)
        .put("push", s.push).put("phoneContacts", s.phoneContacts)
        .put("spellCheck", s.spellCheck).put("grammarCheck", s.grammarCheck).put("spellLang", s.spellLang)
        .put("attachDir", s.attachDir).put("mailboxCopyAccount", s.mailboxCopyAccount)
        .put("mailboxCopyAt", s.mailboxCopyAt)
        .toString()

    /**
     * Null, empty or unparseable input returns all defaults. Otherwise each field falls back to
     * its own default when it is missing or of the wrong type.
     */
    fun settings(str: String?): MailSettings {
        val d = MailSettings(); if (str.isNullOrEmpty()) return d
        return runCatching {
            val o = JSONObject(str)
            // defaultAccount, notifSound, notifSoundName, attachDir and mailboxCopyAccount fall
            // back to "" rather than to the defaults. hiddenSmart falls back to an empty set and
            // mailboxCopyAt to 0.
            MailSettings(
                focusedInbox = o.bool("focusedInbox", d.focusedInbox),
                showAvatars = o.bool("showAvatars", d.showAvatars),
                previewLines = o.int("previewLines", d.previewLines),
                threading = o.bool("threading", d.threading),
                markReadOnOpen = o.bool("markReadOnOpen", d.markReadOnOpen),
                swipeR = o.enumVal("swipeR", d.swipeR, SwipeAction::valueOf),
                swipeL = o.enumVal("swipeL", d.swipeL, SwipeAction::valueOf),
                swipeLLong = o.enumVal("swipeLLong", d.swipeLLong, SwipeAction::valueOf),
                confirmDelete = o.bool("confirmDelete", d.confirmDelete),
                loadRemote = o.bool("loadRemote", d.loadRemote),
                darkMessages = o.bool("darkMessages", d.darkMessages),
                undoSend = o.int("undoSend", d.undoSend),
                notifMode = o.enumVal("notifMode", d.notifMode, NotifMode::valueOf),
                quietHours = o.bool("quietHours", d.quietHours),
                notifPreview = o.bool("notifPreview", d.notifPreview),
                defaultAccount = o.optString("defaultAccount"),
                notifSound = o.optString("notifSound"), notifSoundName = o.optString("notifSoundName"),
                quoteReply = o.bool("quoteReply", d.quoteReply),
                replyGreeting = o.bool("replyGreeting", d.replyGreeting),
                greeting = o.optString("greeting", d.greeting),
                replyWindow = o.bool("replyWindow", d.replyWindow),
                quickReplies = o.bool("quickReplies", d.quickReplies),
                bccSelf = o.bool("bccSelf", d.bccSelf),
                warnAttachment = o.bool("warnAttachment", d.warnAttachment),
                plainText = o.bool("plainText", d.plainText),
                sort = o.enumVal("sort", d.sort, SortOrder::valueOf),
                sigDash = o.bool("sigDash", d.sigDash),
                syncMinutes = o.int("syncMinutes", d.syncMinutes),
                wifiOnly = o.bool("wifiOnly", d.wifiOnly), perFolder = o.int("perFolder", d.perFolder),
                appLock = o.bool("appLock", d.appLock), lockAfterSec = o.int("lockAfterSec", d.lockAfterSec),
                secureScreen = o.bool("secureScreen", d.secureScreen),
                hiddenSmart = o.optJSONArray("hiddenSmart")?.let { a ->
                    List(a.length()) { a.getString(it) }
                }?.toSet() ?: emptySet(),
                twoPane = o.bool("twoPane", d.twoPane),
                foldAnimation = o.bool("foldAnimation", d.foldAnimation),
                push = o.bool("push", d.push),
                phoneContacts = o.bool("phoneContacts", d.phoneContacts),
                syncDrafts = o.bool("syncDrafts", d.syncDrafts),
                spellCheck = o.bool("spellCheck", d.spellCheck),
                grammarCheck = o.bool("grammarCheck", d.grammarCheck),
                spellLang = o.optString("spellLang", d.spellLang),
                attachDir = o.optString("attachDir"),
                mailboxCopyAccount = o.optString("mailboxCopyAccount"),
                mailboxCopyAt = o.optLong("mailboxCopyAt"),
            )
        }.getOrDefault(d)
    }

    /**
     * A missing key, or one that does not hold an array, gives an empty list.
     */
    private fun outgoingList(o: JSONObject, k: String) =
        o.optJSONArray(k)?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()

    private fun JSONObject.bool(k: String, v: Boolean) = optBoolean(k, v)
    private fun JSONObject.int(k: String, v: Int) = optInt(k, v)
    /**
     * A missing key, or a name that is not one of the enum's constants, yields the default v.
     */
    private fun <E : Enum<E>> JSONObject.enumVal(k: String, v: E, f: (String) -> E) =
        runCatching { f(getString(k)) }.getOrDefault(v)
}
