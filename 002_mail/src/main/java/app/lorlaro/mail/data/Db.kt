/*
 * Keeps a local cache of mail state in one SQLite database over JDBC: accounts and the outgoing
 * queue as JSON text, folders, message headers, fetched bodies and a key-value table. Every read
 * and write goes through query or exec, and both take one lock around the single connection.
 * Multi-step changes run inside tx so they commit or roll back together. Deleting an account, a
 * dropped folder or a message also removes the cached bodies stored under the same message id.
 */
package app.lorlaro.mail.data

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet

/** Local cache in SQLite via JDBC. */
class Db(file: File) {
    private val conn = DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}")
    // synchronized (lock) serializes all access to the single shared connection; one Connection is not
    // safe for concurrent use. The lock guards only local SQLite work.
    private val lock = Any()

    init {
        conn.createStatement().use { it.execute("PRAGMA journal_mode=WAL"); it.execute("PRAGMA synchronous=NORMAL") }
        synchronized(lock) {
            // A new database reports user_version 0; an empty result also falls back to 0.
            val v = query("PRAGMA user_version") { it.getInt(1) }.firstOrNull() ?: 0
            // Tables are created only when the version is 0; any nonzero version skips the whole
            // block.
            if (v == 0) {
                exec("CREATE TABLE IF NOT EXISTS accounts(id TEXT PRIMARY KEY, ord INTEGER, json TEXT NOT NULL)")
                // uidvalidity defaults to 0, the same value uidValidity returns for a folder with
                // no row.
                exec("CREATE TABLE IF NOT EXISTS folders(account TEXT, path TEXT, name TEXT, role TEXT, unread INTEGER, total INTEGER, depth INTEGER, uidvalidity INTEGER DEFAULT 0, PRIMARY KEY(account, path))")
                exec("CREATE TABLE IF NOT EXISTS messages(id TEXT PRIMARY KEY, account TEXT, folder TEXT, uid INTEGER, from_name TEXT, from_email TEXT, to_list TEXT, cc_list TEXT, reply_to TEXT, subject TEXT, preview TEXT, date INTEGER, unread INTEGER, flagged INTEGER, answered INTEGER, attachments INTEGER, message_id TEXT, in_reply_to TEXT, refs TEXT, bulk INTEGER, size INTEGER, snoozed INTEGER, follow_up INTEGER)")
                // This index serves the per-folder and per-account message lookups used by the
                // deletes in replaceFolders and deleteAccount.
                exec("CREATE INDEX IF NOT EXISTS msg_folder ON messages(account, folder, uid)")
                exec("CREATE TABLE IF NOT EXISTS bodies(id TEXT PRIMARY KEY, html TEXT, text TEXT, atts TEXT, ics TEXT)")
                exec("CREATE TABLE IF NOT EXISTS outgoing(id TEXT PRIMARY KEY, json TEXT NOT NULL)")
                exec("CREATE TABLE IF NOT EXISTS kv(k TEXT PRIMARY KEY, v TEXT)")
                exec("PRAGMA user_version = 2")
            }
        }
    }

    /**
     * Returns the affected row count, which replaceFolders uses to choose between update and
     * insert. JVM monitors are reentrant, so calls made inside tx take the lock again without
     * blocking.
     */
    private fun exec(sql: String, vararg args: Any?): Int = synchronized(lock) {
        conn.prepareStatement(sql).use { bind(it, args); it.executeUpdate() }
    }

    /**
     * All rows are read into a list before the result set and statement close, so row must return
     * plain values and not hold on to the ResultSet.
     */
    private fun <T> query(sql: String, vararg args: Any?, row: (ResultSet) -> T): List<T> = synchronized(lock) {
        conn.prepareStatement(sql).use { st ->
            bind(st, args)
            st.executeQuery().use { rs -> buildList { while (rs.next()) add(row(rs)) } }
        }
    }

    /**
     * JDBC parameters are 1-based, so the first argument binds to index 1. A Boolean true is
     * stored as 1, Int and Long keep their types, and any other object is bound as its toString
     * text.
     */
    private fun bind(st: PreparedStatement, args: Array<out Any?>) = args.forEachIndexed { i, a ->
        when (a) { null -> st.setObject(i + 1, null); is Boolean -> st.setInt(i + 1, if (a) 1 else 0); is Int -> st.setInt(i + 1, a); is Long -> st.setLong(i + 1, a); else -> st.setString(i + 1, a.toString()) }
    }

    /**
     * The lock is held for the whole block, so no other thread's statement can land inside the
     * transaction. After a rollback the exception is rethrown, and autocommit is restored in
     * finally either way.
     */
    private fun <T> tx(block: () -> T): T = synchronized(lock) {
        conn.autoCommit = false
        try { val r = block(); conn.commit(); r } catch (t: Throwable) { conn.rollback(); throw t } finally { conn.autoCommit = true }
    }

    // kv
    fun get(k: String) = query("SELECT v FROM kv WHERE k=?", k) { it.getString(1) }.firstOrNull()
    /**
     * let { } discards the row count, so these writers return Unit.
     */
    fun put(k: String, v: String) = exec("INSERT OR REPLACE INTO kv(k, v) VALUES(?, ?)", k, v).let { }

    // accounts
    fun accounts(): List<Account> = query("SELECT json FROM accounts ORDER BY ord") { it.getString(1) }
        .mapNotNull { runCatching { Json.account(JSONObject(it)) }.getOrNull() }

    /**
     * ord sets the order that accounts() returns; saving the same id again replaces the row.
     */
    fun saveAccount(a: Account, ord: Int) = exec("INSERT OR REPLACE INTO accounts(id, ord, json) VALUES(?, ?, ?)", a.id, ord, Json.account(a).toString()).let { }

    /**
     * Bodies are deleted before messages because their subquery selects ids from the message rows.
     */
    fun deleteAccount(id: String) = tx {
        exec("DELETE FROM accounts WHERE id=?", id); exec("DELETE FROM folders WHERE account=?", id)
        exec("DELETE FROM bodies WHERE id IN (SELECT id FROM messages WHERE account=?)", id); exec("DELETE FROM messages WHERE account=?", id)
    }

    // folders
    fun folders(): List<Folder> = query("SELECT account, path, name, role, unread, total, depth FROM folders") { c ->
        Folder(c.getString(1), c.getString(2), c.getString(3), runCatching { FolderRole.valueOf(c.getString(4)) }.getOrDefault(FolderRole.Other), c.getInt(5), c.getInt(6), c.getInt(7))
    }

    /**
     * Update first and insert only when no row matched, because INSERT OR REPLACE would reset the
     * stored uidvalidity to its default of 0.
     */
    fun replaceFolders(account: String, list: List<Folder>) = tx {
        val keep = list.map { it.path }.toSet()
        // Folders missing from the new list are dropped along with their messages and the
        // messages' cached bodies.
        query("SELECT path FROM folders WHERE account=?", account) { it.getString(1) }
            .filter { it !in keep }
            .forEach { p -> exec("DELETE FROM folders WHERE account=? AND path=?", account, p); exec("DELETE FROM bodies WHERE id IN (SELECT id FROM messages WHERE account=? AND folder=?)", account, p); exec("DELETE FROM messages WHERE account=? AND folder=?", account, p) }
        list.forEach { f ->
            val n = exec("UPDATE folders SET name=?, role=?, unread=?, total=?, depth=? WHERE account=? AND path=?", f.name, f.role.name, f.unread, f.total, f.depth, account, f.path)
            if (n == 0) exec("INSERT INTO folders(account, path, name, role, unread, total, depth) VALUES(?, ?, ?, ?, ?, ?, ?)", f.accountId, f.path, f.name, f.role.name, f.unread, f.total, f.depth)
        }
    }

    /**
     * Returns 0 when the folder has no row or was never given a value.
     */
    fun uidValidity(account: String, path: String): Long = query("SELECT uidvalidity FROM folders WHERE account=? AND path=?", account, path) { it.getLong(1) }.firstOrNull() ?: 0L
    fun setUidValidity(account: String, path: String, v: Long) = exec("UPDATE folders SET uidvalidity=? WHERE account=? AND path=?", v, account, path).let { }
    /** Updates a folder's unread and total counts. */
    fun setFolderCounts(account: String, path: String, unread: Int, total: Int) = exec("UPDATE folders SET unread=?, total=? WHERE account=? AND path=?", unread, total, account, path).let { }

    // messages
    fun messages(): List<Message> = query("SELECT * FROM messages") { msg(it) }
    /**
     * getLong yields 0 for SQL NULL, so wasNull keeps snoozed and follow_up as null instead of 0.
     */
    private fun ResultSet.nullableLong(n: String): Long? { val v = getLong(n); return if (wasNull()) null else v }
    /**
     * NULL sender, subject and preview become empty strings, and integer flags read as true when
     * nonzero; for example, unread stored as 1 maps to true.
     */
    private fun msg(c: ResultSet) = Message(c.getString("id"), c.getString("account"), c.getString("folder"), c.getLong("uid"),
        c.getString("from_name") ?: "", c.getString("from_email") ?: "", Json.strings(c.getString("to_list")), Json.strings(c.getString("cc_list")),
        c.getString("reply_to"), c.getString("subject") ?: "", c.getString("preview") ?: "", c.getLong("date"), c.getLong("unread") != 0L,
        c.getLong("flagged") != 0L, c.getLong("answered") != 0L, c.getLong("attachments").toInt(), c.getString("message_id"), c.getString("in_reply_to"),
        c.getString("refs"), c.getLong("bulk") != 0L, c.getLong("size").toInt(), c.nullableLong("snoozed"), c.nullableLong("follow_up"))

    /**
     * An empty list returns before any lock or transaction is taken. All rows commit as one unit,
     * and each row replaces any existing row with the same id.
     */
    fun upsertMessages(list: Collection<Message>) {
        if (list.isEmpty()) return
        tx { list.forEach { m ->
            exec("INSERT OR REPLACE INTO messages(id, account, folder, uid, from_name, from_email, to_list, cc_list, reply_to, subject, preview, date, unread, flagged, answered, attachments, message_id, in_reply_to, refs, bulk, size, snoozed, follow_up) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                m.id, m.accountId, m.folder, m.uid, m.from, m.email, JSONArray(m.to).toString(), JSONArray(m.cc).toString(), m.replyTo, m.subject, m.preview, m.date, m.unread, m.flagged, m.answered, m.attachments, m.messageId, m.inReplyTo, m.references, m.bulk, m.size, m.snoozedUntil, m.followUp)
        } }
    }

    /**
     * Each id removes both its message row and its cached body in the same transaction.
     */
    fun deleteMessages(ids: Collection<String>) { if (ids.isEmpty()) return; tx { ids.forEach { exec("DELETE FROM messages WHERE id=?", it); exec("DELETE FROM bodies WHERE id=?", it) } } }

    // bodies
    fun body(id: String): Body? = query("SELECT html, text, atts, ics FROM bodies WHERE id=?", id) { c -> Body(c.getString(1), c.getString(2), Json.atts(c.getString(3)), c.getString(4)) }.firstOrNull()
    /**
     * The attachment list is stored as JSON text, and body() reads it back through Json.atts.
     */
    fun saveBody(id: String, b: Body) = exec("INSERT OR REPLACE INTO bodies(id, html, text, atts, ics) VALUES(?, ?, ?, ?, ?)", id, b.html, b.text, Json.atts(b.attachments).toString(), b.ics).let { }
    fun clearBodies() = exec("DELETE FROM bodies").let { }
    /**
     * LENGTH counts characters for text values, so html of 100 characters plus text of 40 gives
     * 140. With no rows, SUM returns NULL and COALESCE turns it into 0.
     */
    fun bodyBytes(): Long = query("SELECT COALESCE(SUM(LENGTH(html)), 0) + COALESCE(SUM(LENGTH(text)), 0) FROM bodies") { it.getLong(1) }.firstOrNull() ?: 0L

    // outgoing queue
    fun outgoing(): List<Outgoing> = query("SELECT json FROM outgoing") { it.getString(1) }.mapNotNull { runCatching { Json.outgoing(JSONObject(it)) }.getOrNull() }
    /**
     * The queue entry is keyed by o.id, so saving it again overwrites the earlier JSON.
     */
    fun saveOutgoing(o: Outgoing) = exec("INSERT OR REPLACE INTO outgoing(id, json) VALUES(?, ?)", o.id, Json.outgoing(o).toString()).let { }
    fun deleteOutgoing(id: String) = exec("DELETE FROM outgoing WHERE id=?", id).let { }
}
