package app.lorlaro.mail.data

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import app.lorlaro.mail.ui.theme.Palette
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tiny JSON codecs for composite fields (signatures, templates, rules, settings,
 * lists, outgoing drafts).
 *
 * Decoding is wrapped in runCatching + forgiving defaults: a corrupt or older blob
 * just decodes to a safe empty or default value.
 */
object Json {

    // ── string list ──
    /**
     * Null, empty or unparseable input yields an empty list rather than throwing.
     */
    fun strings(s: String?): List<String> {
        // Null, empty or malformed text decodes to an empty list rather than throwing.
        if (s.isNullOrEmpty()) return emptyList()
        return runCatching {
            val a = JSONArray(s)
            List(a.length()) { a.getString(it) }
        }.getOrElse { emptyList() }
    }

    // null when the key is missing or explicitly null
    /**
     * Returns null for both an absent key and an explicit JSON null; plain optString would turn
     * the null into text.
     */
    private fun JSONObject.str(k: String): String? =
        if (has(k) && !isNull(k)) getString(k) else null

    // ── ServerConfig / Account ──
    fun server(s: ServerConfig): JSONObject = JSONObject()
        .put("host", s.host).put("port", s.port)
        .put("security", s.security.name).put("username", s.username)

    /**
     * Every key is required. A missing key, or a security name that is not a Security constant,
     * throws.
     * Every field is required and security must match a Security constant name exactly; any miss
     * throws to the caller.
     */
    fun server(o: JSONObject): ServerConfig = ServerConfig(
        host = o.getString("host"),
        port = o.getInt("port"),
        security = Security.valueOf(o.getString("security")),
        username = o.getString("username"),
    )

    /**
     * org.json's put with a null value removes the key, so nullable fields such as provider or
     * syncError are left out. They are read back through str as null.
     * The keys written here must match those read in account(JSONObject); renaming one loses that
     * value on the next load.
     */
    fun account(a: Account): JSONObject = JSONObject()
        .put("id", a.id)
        .put("email", a.email)
        .put("displayName", a.displayName)
        .put("name", a.name)
        .put("color", a.colorArgb)
        .put("imap", server(a.imap))
        .put("smtp", server(a.smtp))
        .put("provider", a.provider)
        .put("auth", a.auth.name)
        .put("oauthProvider", a.oauthProvider)
        .put("includeInAll", a.includeInAll)
        .put("notify", a.notify)
        .put("saveSent", a.saveSent)
        .put("sigNew", a.sigNew)
        .put("sigReply", a.sigReply)
        .put("lastSync", a.lastSync)
        .put("syncError", a.syncError)
        // Sending identities.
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
     * Only id, email and both server blocks are required; everything else falls back, so an
     * account saved before a field existed still loads.
     */
    fun account(o: JSONObject): Account = Account(
        id = o.getString("id"),
        email = o.getString("email"),
        displayName = o.optString("displayName"),
        name = o.optString("name"),
        colorArgb = o.optInt("color"),
        imap = server(o.getJSONObject("imap")),
        smtp = server(o.getJSONObject("smtp")),
        provider = o.str("provider"),
        auth = runCatching { AuthKind.valueOf(o.optString("auth", "Password")) }.getOrDefault(AuthKind.Password),
        oauthProvider = o.str("oauthProvider"),
        includeInAll = o.optBoolean("includeInAll", true),
        notify = o.optBoolean("notify", true),
        saveSent = o.optBoolean("saveSent", true),
        sigNew = o.str("sigNew"),
        sigReply = o.str("sigReply"),
        lastSync = o.optLong("lastSync"),
        syncError = o.str("syncError"),
        // forgiving decode: a missing/corrupt alias list must never break the account load.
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

    // ── attachments ──
    // attachments as a JSON array [{name,size,mime,part}]
    fun atts(l: List<AttachmentInfo>): JSONArray = JSONArray().apply {
        l.forEach {
            put(JSONObject().put("name", it.name).put("size", it.size)
                .put("mime", it.mime).put("part", it.part))
        }
    }

    /**
     * One malformed entry discards the whole list. Signatures and rules drop only the bad entry.
     * Any bad entry discards the whole list, not just that entry.
     */
    fun atts(s: String?): List<AttachmentInfo> {
        if (s.isNullOrEmpty()) return emptyList()
        return runCatching {
            val a = JSONArray(s)
            List(a.length()) {
                val o = a.getJSONObject(it)
                AttachmentInfo(
                    name = o.getString("name"),
                    size = o.getLong("size"),
                    mime = o.getString("mime"),
                    part = o.getString("part"),
                )
            }
        }.getOrElse { emptyList() }
    }

    private fun att(a: Attachment): JSONObject = JSONObject()
        .put("name", a.name).put("size", a.size).put("kind", a.kind.name)
        .put("path", a.path).put("mime", a.mime).put("bytes", a.bytes)

    /**
     * size is stored as a string, unlike AttachmentInfo's Long size. An unknown kind becomes FILE,
     * and a missing bytes count becomes 0.
     * Size is read back as a string while atts() reads its size as a Long; the kind falls back to
     * FILE for an unknown name.
     */
    private fun att(o: JSONObject): Attachment = Attachment(
        name = o.getString("name"),
        size = o.getString("size"),
        kind = runCatching { FileKind.valueOf(o.getString("kind")) }.getOrDefault(FileKind.FILE),
        path = o.str("path"),
        mime = o.optString("mime"),
        bytes = o.optLong("bytes"),
    )

    // ── Outgoing draft / send unit ──
    fun outgoing(o: Outgoing): JSONObject = JSONObject()
        .put("id", o.id)
        .put("accountId", o.accountId)
        .put("to", JSONArray(o.to))
        .put("cc", JSONArray(o.cc))
        .put("bcc", JSONArray(o.bcc))
        .put("subject", o.subject)
        .put("body", o.body)
        .put("bodyHtml", o.bodyHtml)
        .put("quoted", o.quoted)
        .put("signatureId", o.signatureId)
        .put("attachments", JSONArray().apply { o.attachments.forEach { put(att(it)) } })
        .put("inReplyTo", o.inReplyTo)
        .put("references", o.references)
        .put("replyToId", o.replyToId)
        .put("highPriority", o.highPriority)
        .put("receipt", o.receipt)
        .put("plain", o.plain)
        .put("fromEmail", o.fromEmail)
        .put("fromName", o.fromName)
        .put("calendar", o.calendar)
        .put("calendarMethod", o.calendarMethod)
        .put("state", o.state.name)
        .put("sendAt", o.sendAt)
        .put("error", o.error)
        .put("updated", o.updated)
        .put("draftMessageId", o.draftMessageId)

    /**
     * Only id and accountId are required. A missing or unknown state falls back to Draft, the
     * flags to false and the times to 0.
     * Attachment entries here are not individually guarded: one bad entry throws out of this whole
     * decode, as does a missing id, accountId or malformed address list.
     */
    fun outgoing(o: JSONObject): Outgoing = Outgoing(
        id = o.getString("id"),
        accountId = o.getString("accountId"),
        to = o.outgoingArr("to"),
        cc = o.outgoingArr("cc"),
        bcc = o.outgoingArr("bcc"),
        subject = o.optString("subject"),
        body = o.optString("body"),
        bodyHtml = o.str("bodyHtml"),
        quoted = o.str("quoted"),
        signatureId = o.str("signatureId"),
        attachments = o.optJSONArray("attachments")?.let { a ->
            List(a.length()) { att(a.getJSONObject(it)) }
        } ?: emptyList(),
        inReplyTo = o.str("inReplyTo"),
        references = o.str("references"),
        replyToId = o.str("replyToId"),
        highPriority = o.optBoolean("highPriority"),
        receipt = o.optBoolean("receipt"),
        plain = o.optBoolean("plain"),
        fromEmail = o.str("fromEmail"),
        fromName = o.str("fromName"),
        calendar = o.str("calendar"),
        calendarMethod = o.str("calendarMethod"),
        state = runCatching { OutState.valueOf(o.getString("state")) }.getOrDefault(OutState.Draft),
        sendAt = o.optLong("sendAt"),
        error = o.str("error"),
        updated = o.optLong("updated"),
        draftMessageId = o.str("draftMessageId"),
    )

    /**
     * A missing key gives an empty list; a non-string element throws.
     */
    private fun JSONObject.outgoingArr(k: String): List<String> = optJSONArray(k)
        ?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()

    // ── Signature list ──
    // The signature's accent colour persists as "#AARRGGBB" hex text. Decoding also
    // accepts signed or unsigned decimal values and falls back to the signature blue
    // for an empty or unparsable value.

    fun signatures(l: List<Signature>): String = JSONArray().apply {
        l.forEach {
            put(JSONObject()
                .put("id", it.id)
                .put("label", it.label)
                .put("layout", it.layout.name)
                .put("name", it.name)
                .put("title", it.title)
                .put("company", it.company)
                .put("phone", it.phone)
                .put("web", it.web)
                .put("color", sigColorOut(it.color))
                .put("disclaimer", it.disclaimer)
                // Both source texts persist: the custom plain text and the HTML.
                .put("text", it.text)
                .put("html", it.html))
        }
    }.toString()

    // writes the colour as a `#AARRGGBB` hex string
    /**
     * Always eight uppercase hex digits with alpha first, so sigColorIn's "#" branch reads it back
     * to the same ARGB.
     */
    private fun sigColorOut(c: androidx.compose.ui.graphics.Color): String =
        String.format("#%08X", c.toArgb())

    // reads a hex string, a negative decimal or an unsigned decimal; anything else falls back to blue
    /**
     * An empty, blank or unparsable value yields Palette.sigBlue and never throws.
     */
    private fun sigColorIn(v: String?): Color {
        // A null or blank value becomes "" and so falls to the blue default below. Any parse
        // failure does too.
        val s = v?.trim().orEmpty()
        return runCatching {
            when {
                // A hex string is parsed as a Long and narrowed to the ARGB Int, so "#FF0000FF"
                // gives 4278190335, then -16776961, opaque blue. This mirrors sigColorOut.
                // Hex text is parsed as Long first because "#FF2196F3" overflows Int; toInt() then
                // keeps the low 32 bits as the ARGB int.
                s.startsWith("#") -> Color(s.substring(1).toLong(16).toInt())
                // Decimal forms are taken as Compose's packed 64-bit colour value, not ARGB. A
                // negative one is read as a signed Long and reinterpreted bit for bit as that
                // ULong.
                // A leading "-" marks a signed decimal: parsing as Long and reinterpreting as
                // ULong keeps the raw bits, so negative values written by older code still decode.
                s.startsWith("-") -> Color(s.toLong().toULong())
                // An unsigned decimal is passed straight through as the Color's packed ULong
                // value.
                s.isNotEmpty() -> Color(s.toULong())
                else -> Palette.sigBlue
            }
        }.getOrDefault(Palette.sigBlue)
    }

    /**
     * Each entry is decoded on its own, so one corrupt signature is dropped while the rest still
     * load.
     */
    fun signatures(s: String?): List<Signature> {
        if (s.isNullOrEmpty()) return emptyList()
        return runCatching {
            // Each entry is parsed on its own. One that is not an object or has no id is skipped, and
            // the rest are kept.
            val a = JSONArray(s)
            (0 until a.length()).mapNotNull { idx ->
                runCatching {
                    val o = a.getJSONObject(idx)
                    // A blank label becomes "Signature". html is null when it is absent, JSON null or
                    // blank.
                    Signature(
                        id = o.getString("id"),
                        label = o.optString("label").ifBlank { "Signature" },
                        layout = runCatching { SigLayout.valueOf(o.getString("layout")) }.getOrDefault(SigLayout.Minimal),
                        name = o.optString("name"),
                        title = o.optString("title"),
                        company = o.optString("company"),
                        phone = o.optString("phone"),
                        web = o.optString("web"),
                        color = sigColorIn(o.optString("color")),
                        disclaimer = o.optBoolean("disclaimer"),
                        text = o.optString("text"),
                        html = if (o.isNull("html")) null else o.optString("html").ifBlank { null },
                    )
                }.getOrNull()
            }
        }.getOrElse { emptyList() }
    }

    // ── Template list ──
    fun templates(l: List<Template>): String = JSONArray().apply {
        l.forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("body", it.body).put("html", it.html)) }
    }.toString()

    /**
     * Unlike the other list readers, this returns null rather than an empty list for null, empty
     * or unparseable input. Callers can tell "nothing stored" from "[]", which yields an empty
     * list.
     * Unlike the other list decoders this returns null, not an empty list, for a missing or
     * unparsable blob, so callers can tell "never saved" from "saved empty".
     */
    fun templates(s: String?): List<Template>? {
        if (s.isNullOrEmpty()) return null
        return runCatching {
            val a = JSONArray(s)
            (0 until a.length()).mapNotNull { idx ->
                runCatching {
                    // Entries missing an id are skipped; a blank html becomes null.
                    val o = a.getJSONObject(idx)
                    Template(o.getString("id"), o.optString("name"), o.optString("body"),
                        if (o.isNull("html")) null else o.optString("html").ifBlank { null })
                }.getOrNull()
            }
        }.getOrNull()
    }

    // ── Rule list ──
    fun rules(l: List<Rule>): String = JSONArray().apply {
        l.forEach {
            put(JSONObject()
                .put("id", it.id).put("name", it.name).put("enabled", it.enabled)
                .put("accountId", it.accountId).put("field", it.field.name)
                .put("value", it.value).put("action", it.action.name)
                .put("target", it.target).put("blocked", it.blocked))
        }
    }.toString()

    /**
     * Bad entries are skipped one by one; a missing id or name drops that rule, while unknown
     * field or action names fall back to From and Move.
     */
    fun rules(s: String?): List<Rule> {
        if (s.isNullOrEmpty()) return emptyList()
        return runCatching {
            val a = JSONArray(s)
            (0 until a.length()).mapNotNull { idx ->
                runCatching {
                    val o = a.getJSONObject(idx)
                    // A rule needs an id and a name. enabled defaults to true, an unknown field to From
                    // and an unknown action to Move. Malformed rules are skipped one at a time.
                    Rule(
                        id = o.getString("id"),
                        name = o.getString("name"),
                        enabled = o.optBoolean("enabled", true),
                        accountId = o.str("accountId"),
                        field = runCatching { RuleField.valueOf(o.getString("field")) }.getOrDefault(RuleField.From),
                        value = o.optString("value"),
                        action = runCatching { RuleAction.valueOf(o.getString("action")) }.getOrDefault(RuleAction.Move),
                        target = o.str("target"),
                        blocked = o.optBoolean("blocked"),
                    )
                }.getOrNull()
            }
        }.getOrElse { emptyList() }
    }

    // ── MailSettings ──
    fun settings(s: MailSettings): String = JSONObject()
        .put("focusedInbox", s.focusedInbox)
        .put("showAvatars", s.showAvatars)
        .put("previewLines", s.previewLines)
        .put("threading", s.threading)
        .put("markReadOnOpen", s.markReadOnOpen)
        .put("swipeR", s.swipeR.name)
        .put("swipeL", s.swipeL.name)
        .put("swipeLLong", s.swipeLLong.name)
        .put("confirmDelete", s.confirmDelete)
        .put("loadRemote", s.loadRemote)
        .put("darkMessages", s.darkMessages)
        .put("undoSend", s.undoSend)
        .put("notifMode", s.notifMode.name)
        .put("quietHours", s.quietHours)
        .put("notifPreview", s.notifPreview)
        .put("defaultAccount", s.defaultAccount)
        .put("notifSound", s.notifSound)
        .put("notifSoundName", s.notifSoundName)
        .put("quoteReply", s.quoteReply).put("replyGreeting", s.replyGreeting)
        .put("greeting", s.greeting).put("replyWindow", s.replyWindow)
        .put("quickReplies", s.quickReplies)
        .put("bccSelf", s.bccSelf)
        .put("warnAttachment", s.warnAttachment)
        .put("plainText", s.plainText)
        .put("sort", s.sort.name)
        .put("sigDash", s.sigDash)
        .put("syncMinutes", s.syncMinutes)
        .put("wifiOnly", s.wifiOnly)
        .put("perFolder", s.perFolder)
        .put("appLock", s.appLock)
        .put("lockAfterSec", s.lockAfterSec)
        .put("secureScreen", s.secureScreen)
        .put("hiddenSmart", org.json.JSONArray(s.hiddenSmart.toList()))
        .put("twoPane", s.twoPane)
        .put("foldAnimation", s.foldAnimation)
        .put("syncDrafts", s.syncDrafts)
        .put("push", s.push)
        .put("phoneContacts", s.phoneContacts)
        .put("spellCheck", s.spellCheck).put("grammarCheck", s.grammarCheck).put("spellLang", s.spellLang)
        .put("attachDir", s.attachDir).put("mailboxCopyAccount", s.mailboxCopyAccount)
        .put("mailboxCopyAt", s.mailboxCopyAt)
        .toString()

    /**
     * Null, empty or unparseable input returns all defaults. Otherwise each field falls back to
     * its own default when it is missing or of the wrong type.
     * Every setting starts from the MailSettings() default, so keys added later fall back cleanly;
     * any parse failure returns the full defaults.
     */
    fun settings(s: String?): MailSettings {
        val d = MailSettings()
        if (s.isNullOrEmpty()) return d
        return runCatching {
            val o = JSONObject(s)
            // defaultAccount, notifSound, notifSoundName, attachDir and mailboxCopyAccount fall
            // back to "" rather than to the defaults. hiddenSmart falls back to an empty set and
            // mailboxCopyAt to 0.
            MailSettings(
                focusedInbox = o.optBoolean("focusedInbox", d.focusedInbox),
                showAvatars = o.optBoolean("showAvatars", d.showAvatars),
                previewLines = o.optInt("previewLines", d.previewLines),
                threading = o.optBoolean("threading", d.threading),
                markReadOnOpen = o.optBoolean("markReadOnOpen", d.markReadOnOpen),
                swipeR = runCatching { SwipeAction.valueOf(o.getString("swipeR")) }.getOrDefault(d.swipeR),
                swipeL = runCatching { SwipeAction.valueOf(o.getString("swipeL")) }.getOrDefault(d.swipeL),
                swipeLLong = runCatching { SwipeAction.valueOf(o.getString("swipeLLong")) }.getOrDefault(d.swipeLLong),
                confirmDelete = o.optBoolean("confirmDelete", d.confirmDelete),
                loadRemote = o.optBoolean("loadRemote", d.loadRemote),
                darkMessages = o.optBoolean("darkMessages", d.darkMessages),
                undoSend = o.optInt("undoSend", d.undoSend),
                notifMode = runCatching { NotifMode.valueOf(o.getString("notifMode")) }.getOrDefault(d.notifMode),
                quietHours = o.optBoolean("quietHours", d.quietHours),
                notifPreview = o.optBoolean("notifPreview", d.notifPreview),
                defaultAccount = o.optString("defaultAccount"),
                notifSound = o.optString("notifSound"),
                notifSoundName = o.optString("notifSoundName"),
                quoteReply = o.optBoolean("quoteReply", d.quoteReply),
                replyGreeting = o.bool("replyGreeting", d.replyGreeting),
                greeting = o.optString("greeting", d.greeting),
                replyWindow = o.bool("replyWindow", d.replyWindow),
                quickReplies = o.optBoolean("quickReplies", d.quickReplies),
                bccSelf = o.optBoolean("bccSelf", d.bccSelf),
                warnAttachment = o.optBoolean("warnAttachment", d.warnAttachment),
                plainText = o.optBoolean("plainText", d.plainText),
                sort = runCatching { SortOrder.valueOf(o.getString("sort")) }.getOrDefault(d.sort),
                sigDash = o.optBoolean("sigDash", d.sigDash),
                syncMinutes = o.optInt("syncMinutes", d.syncMinutes),
                wifiOnly = o.optBoolean("wifiOnly", d.wifiOnly),
                perFolder = o.optInt("perFolder", d.perFolder),
                appLock = o.optBoolean("appLock", d.appLock),
                lockAfterSec = o.optInt("lockAfterSec", d.lockAfterSec),
                secureScreen = o.optBoolean("secureScreen", d.secureScreen),
                hiddenSmart = o.optJSONArray("hiddenSmart")
                    ?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
                    .orEmpty(),
                twoPane = o.optBoolean("twoPane", d.twoPane),
                foldAnimation = o.optBoolean("foldAnimation", d.foldAnimation),
                syncDrafts = o.optBoolean("syncDrafts", d.syncDrafts),
                push = o.optBoolean("push", d.push),
                phoneContacts = o.optBoolean("phoneContacts", d.phoneContacts),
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
