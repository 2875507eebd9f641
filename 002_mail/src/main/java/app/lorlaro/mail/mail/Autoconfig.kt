package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Finds IMAP/SMTP server settings for an email address: a built-in provider table,
 * Zoho and OX App Suite settings derived from MX records, DNS SRV records ([srvServers]),
 * Microsoft autodiscover ([autodiscover]) and ISPDB-style XML ([parseIspdb]).
 */
object Autoconfig {

    // Zoho consumer domains mapped to the base domain of their data centre.
    private val ZohoConsumer = mapOf(
        "zoho.com" to "zoho.com", "zohomail.com" to "zoho.com",
        "zoho.eu" to "zoho.eu", "zohomail.eu" to "zoho.eu",
        "zoho.in" to "zoho.in", "zohomail.in" to "zoho.in",
        "zoho.com.au" to "zoho.com.au", "zohomail.com.au" to "zoho.com.au",
        "zoho.jp" to "zoho.jp", "zohomail.jp" to "zoho.jp",
        "zohocloud.ca" to "zohocloud.ca", "zoho.sa" to "zoho.sa",
    )

    /** OX App Suite cloud IMAP hosts added as candidates for OX domains. */
    private val OxCloudHosts = listOf("imap.us.appsuite.cloud", "imap.eu.appsuite.cloud")

    // Built-in provider table. oauthOnly providers need a provider sign-in instead of a password;
    // oauthApp names the sign-in a provider uses.
    val providers: List<Provider> = listOf(
        Provider(
            "ox", "OX App Suite", emptySet(), null, null,
            notes = "OX App Suite is sold by many hosting providers, so the server names depend on yours. " +
                "Enter your full address and Lorlaro looks them up: your provider's autoconfig, then " +
                "autodiscover, then DNS SRV records, then a connection check. Your username is your full " +
                "email address.",
            usesHostDiscovery = true,
        ),
        Provider(
            "zoho", "Zoho Mail", ZohoConsumer.keys, null, null,
            notes = "Turn on IMAP access first: Zoho Mail, Settings, Mail Accounts, pick your address, " +
                "tick IMAP Access, Save. If two-factor sign-in is on, create an app-specific password and " +
                "paste that here. With a domain of your own, Zoho uses its pro servers; Lorlaro reads " +
                "your data centre from your MX records.",
            appPassStatesPassword = "Password or app password",
        ),
        Provider(
            "gmail", "Gmail",
            setOf("gmail.com", "googlemail.com"),
            Triple("imap.gmail.com", 993, Security.SSL),
            Triple("smtp.gmail.com", 465, Security.SSL),
            notes = "Gmail needs an app password. Turn on 2-Step Verification in your Google Account, " +
                "then create one at myaccount.google.com/apppasswords and paste the 16 characters here.",
            appPassStatesPassword = "App password", oauthApp = "google", verified = true,
        ),
        Provider(
            "microsoft", "Microsoft 365 / Outlook.com",
            setOf("outlook.com", "hotmail.com", "live.com", "msn.com", "outlook.co.uk", "hotmail.co.uk", "live.ca"),
            Triple("outlook.office365.com", 993, Security.SSL),
            Triple("smtp-mail.outlook.com", 587, Security.STARTTLS),
            notes = "Microsoft has switched off password sign-in for IMAP and SMTP, so these accounts " +
                "need Microsoft sign-in.",
            oauthOnly = true, oauthApp = "microsoft", verified = true,
        ),
        Provider(
            "icloud", "iCloud Mail",
            setOf("icloud.com", "me.com", "mac.com"),
            Triple("imap.mail.me.com", 993, Security.SSL),
            Triple("smtp.mail.me.com", 587, Security.STARTTLS),
            notes = "iCloud needs an app-specific password.",
            appPassStatesPassword = "App-specific password",
            localPartUser = true, verified = true,
        ),
        Provider("yahoo", "Yahoo Mail", setOf("yahoo.com", "ymail.com", "rocketmail.com", "yahoo.co.uk", "yahoo.ca"),
            Triple("imap.mail.yahoo.com", 993, Security.SSL),
            Triple("smtp.mail.yahoo.com", 465, Security.SSL),
            notes = "Yahoo needs an app password.",
            appPassStatesPassword = "App password", verified = true,
        ),
        Provider("aol", "AOL Mail", setOf("aol.com", "aim.com"),
            Triple("imap.aol.com", 993, Security.SSL),
            Triple("smtp.aol.com", 465, Security.SSL),
            notes = "AOL needs an app password.",
            appPassStatesPassword = "App password", verified = true,
        ),
        Provider("fastmail", "Fastmail", setOf("fastmail.com", "fastmail.fm"),
            Triple("imap.fastmail.com", 993, Security.SSL),
            Triple("smtp.fastmail.com", 465, Security.SSL),
            notes = "Fastmail needs an app password.",
            appPassStatesPassword = "App password", verified = true,
        ),
        Provider("gmx", "GMX", setOf("gmx.com", "gmx.net", "gmx.de"),
            Triple("imap.gmx.com", 993, Security.SSL),
            Triple("mail.gmx.com", 465, Security.SSL),
            notes = "Enable IMAP access in GMX settings first.",
            verified = true,
        ),
        Provider("ionos", "IONOS", setOf("ionos.com", "ionos.de", "1and1.com", "1and1.fr"),
            Triple("imap.ionos.com", 993, Security.SSL),
            Triple("smtp.ionos.com", 465, Security.SSL),
            notes = "Use your full email address as the username.",
            verified = true,
        ),
    )

    /**
     * Providers that allow only provider sign-in are left out of the list of ready providers.
     */
    val ready: List<Provider> get() = providers.filter { !it.comingSoon && !it.oauthOnly }
    val soon: List<Provider> get() = providers.filter { it.comingSoon }

    fun providerFor(email: String): Provider? {
        val d = email.substringAfter('@', "").lowercase()
        // An address without '@' gives an empty domain, which matches no provider. Coming-soon
        // providers are never matched.
        return providers.firstOrNull { !it.comingSoon && d in it.domains }
    }

    fun byId(id: String?): Provider? = providers.firstOrNull { it.id == id }

    // Provider-specific help note for a server hostname, or null when none applies.
    fun appPasswordHint(host: String): String? {
        val h = host.lowercase()
        return when {
            // This is a suffix match on the server hostname, so subdomains such as imap.gmail.com
            // are covered.
            h.endsWith("gmail.com") || h.endsWith("googlemail.com") ->
                "Gmail needs an app password: turn on 2-Step Verification, then create one at myaccount.google.com/apppasswords."
            h.endsWith("yahoo.com") || h.endsWith("yahoo.co.uk") -> "Yahoo needs an app password from Yahoo Account Security."
            h.endsWith("aol.com") -> "AOL needs an app password from AOL Account Security."
            h.endsWith("mail.me.com") -> "iCloud needs an app-specific password from account.apple.com."
            h.endsWith("fastmail.com") -> "Fastmail needs an app password from Settings, Privacy and Security."
            h.endsWith("zoho.com") || h.endsWith("zoho.eu") || h.endsWith("zoho.in") || h.endsWith("zohocloud.ca") ->
                "Zoho: turn on IMAP access in Settings, Mail Accounts, and use an app-specific password if two-factor sign-in is on."
            h.endsWith("gmx.net") || h.endsWith("gmx.com") || h.endsWith("gmx.de") -> "Enable IMAP access in your GMX settings first."
            else -> null
        }
    }

    // Looks up server settings for an address on the IO dispatcher: a picked or known provider,
    // then Zoho and OX App Suite from the domain's MX records, then DNS SRV records.
    suspend fun discover(email: String, providerId: String? = null): Result<Discovered> =
        withContext(Dispatchers.IO) {
            runCatching {
                val domain = email.substringAfter('@', "").lowercase()
                val known = byId(providerId) ?: providerFor(email)
                // Only a provider with both IMAP and SMTP presets can short-cut here. The OX and
                // Zoho entries have null servers, so picking them falls through to the lookups
                // below.
                if (known?.imap != null && known.smtp != null) {
                    return@runCatching preset(known, email, "Built-in settings")
                }
                // Zoho consumer domains are resolved from the table without any network call, so
                // this runs before the MX lookup.
                zohoFor(email)?.let { return@runCatching it }
                val mx = mxHosts(domain)
                // OX is checked before Zoho on the same MX list. If the two patterns ever both
                // matched, OX would win.
                oxFromMx(email, mx)?.let { return@runCatching it }
                zohoFromMx(email, mx)?.let { return@runCatching it }
                // runCatching turns this exception, and any other from the steps above, into a
                // failed Result rather than throwing to the caller.
                srvServers(domain, email) ?: throw IllegalStateException("No server settings found for $domain")
            }
        }

    internal fun preset(p: Provider, email: String, source: String): Discovered {
        // This assumes p.imap and p.smtp are non-null and throws otherwise. discover only calls it
        // after checking both.
        val (ih, ip, isec) = p.imap!!
        val (sh, sp, ssec) = p.smtp!!
        val local = email.substringBefore('@')
        return Discovered(
            ServerConfig(ih, ip, isec, if (p.localPartUser) local else email),
            ServerConfig(sh, sp, ssec, email),
            p.label, source,
            altUser = if (p.localPartUser) email else null,
        )
    }

    // Hosts to try, most common first.
    internal fun imapCandidates(domain: String, ox: Boolean): List<ServerConfig> = buildList {
        add(ServerConfig("imap.$domain", 993, Security.SSL, ""))
        add(ServerConfig("mail.$domain", 993, Security.SSL, ""))
        add(ServerConfig("imap.$domain", 143, Security.STARTTLS, ""))
        if (ox) for (h in OxCloudHosts) add(ServerConfig(h, 993, Security.SSL, ""))
    }.distinctBy { it.host }

    internal fun smtpCandidates(domain: String, ox: Boolean, imap: List<ServerConfig>): List<ServerConfig> = buildList {
        // When the first IMAP candidate is imap.<host>, try its smtp.<host> sibling first.
        imap.firstOrNull()?.host?.takeIf { it.startsWith("imap.") }?.let { imapHost ->
            val sibling = "smtp." + imapHost.removePrefix("imap.")
            add(ServerConfig(sibling, 465, Security.SSL, ""))
            add(ServerConfig(sibling, 587, Security.STARTTLS, ""))
        }
        add(ServerConfig("smtp.$domain", 465, Security.SSL, ""))
        add(ServerConfig("smtp.$domain", 587, Security.STARTTLS, ""))
        add(ServerConfig("mail.$domain", 587, Security.STARTTLS, ""))
        if (ox) {
            add(ServerConfig("smtp.us.appsuite.cloud", 465, Security.SSL, ""))
            add(ServerConfig("smtp.eu.appsuite.cloud", 465, Security.SSL, ""))
        }
        // Port 25 only when imap.<domain> is among the IMAP candidates.
        if (imap.any { it.host == "imap.$domain" }) add(ServerConfig("smtp.$domain", 25, Security.STARTTLS, ""))
    }.distinctBy { it.host to it.port }

    // True when the host answers with an IMAP greeting.
    internal fun probe(host: String, port: Int, ssl: Boolean): Boolean = try {
        val greeting = if (ssl) {
            // Connecting with a 2500 ms timeout before the handshake bounds the TCP connect.
            // soTimeout then bounds both the handshake and the greeting read.
            val s = SSLSocketFactory.getDefault().createSocket() as SSLSocket
            s.connect(InetSocketAddress(host, port), 2500)
            s.soTimeout = 2500
            s.startHandshake()
            // A server that closes without a line gives an empty greeting, which matches no prefix
            // and yields false.
            val g = s.getInputStream().bufferedReader().readLine() ?: ""
            s.close(); g
        } else Socket().use { sock ->
            sock.connect(InetSocketAddress(host, port), 2500)
            sock.soTimeout = 2500
            sock.getInputStream().bufferedReader().readLine() ?: ""
        }
        // A "* BYE" greeting still shows an IMAP server is listening, so it counts as found.
        greeting.startsWith("* OK") || greeting.startsWith("* PREAUTH") || greeting.startsWith("* BYE")
    } catch (_: Throwable) { false }

    // True when the host answers with an SMTP "220" greeting.
    internal fun probeSmtp(host: String, port: Int, ssl: Boolean): Boolean = try {
        val greeting = if (ssl) {
            val s = SSLSocketFactory.getDefault().createSocket() as SSLSocket
            s.connect(InetSocketAddress(host, port), 2500)
            s.soTimeout = 2500
            s.startHandshake()
            val g = s.getInputStream().bufferedReader().readLine() ?: ""
            s.close(); g
        } else Socket().use { sock ->
            sock.connect(InetSocketAddress(host, port), 2500)
            sock.soTimeout = 2500
            sock.getInputStream().bufferedReader().readLine() ?: ""
        }
        greeting.startsWith("220")
    } catch (_: Throwable) { false }

    /**
     * RFC 6186 service discovery via DNS SRV. Prefers _imaps over _imap; SMTP comes from the
     * _submission record, or falls back to the IMAP host on 465 (with _imaps) or 587.
     */
    internal suspend fun srvServers(domain: String, email: String): Discovered? {
        val imaps = srvLookup("_imaps._tcp.$domain")
        // With neither _imaps nor _imap records, SRV discovery gives nothing and returns null.
        val imap = imaps ?: srvLookup("_imap._tcp.$domain") ?: return null
        val useImaps = imaps != null
        val smtp = srvLookup("_submission._tcp.$domain")
        val smtpHost = smtp?.first ?: imap.first
        // With no _submission record, SMTP reuses the IMAP host. It uses 465 when _imaps was found
        // and 587 for plain _imap. A _submission port is taken as given.
        val smtpPort = smtp?.second ?: (if (useImaps) 465 else 587)
        // Only port 465 means TLS on connect; any other port, including one from SRV, is set to
        // STARTTLS.
        val smtpSec = if (smtpPort == 465) Security.SSL else Security.STARTTLS
        return Discovered(
            ServerConfig(imap.first, imap.second, if (useImaps) Security.SSL else Security.STARTTLS, email),
            ServerConfig(smtpHost, smtpPort, smtpSec, email),
            null,
            "DNS SRV records (_imaps/_submission)",
        )
    }

    private fun srvLookup(name: String): Pair<String, Int>? = try {
        // This uses the dns.google JSON resolver over HTTPS rather than the system DNS. A missing
        // "Answer" array means no records.
        val body = http("https://dns.google/resolve?name=$name&type=SRV") ?: return null
        val answers = JSONObject(body).optJSONArray("Answer") ?: return null
        // each record: "priority weight port target."; lowest priority wins, port at index 2
        (0 until answers.length())
            .map { answers.getJSONObject(it).getString("data").trim().split(Regex("\\s+")) }
            .filter { it.size == 4 }
            .minByOrNull { it[0].toIntOrNull() ?: 99 }
            ?.let { it[3].trimEnd('.') to (it[2].toIntOrNull() ?: 0) }
    } catch (_: Throwable) { null }

    internal fun autodiscover(url: String, email: String): Discovered? {
        val enc = URLEncoder.encode(email, "UTF-8")
        // The address goes into XML text, so &, < and > are escaped. The ampersand is replaced
        // first so the other escapes are not escaped twice.
        val xmlEmail = email.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val req = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover " +
            "xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/requestschema/2006\">" +
            "<Request><EMailAddress>$xmlEmail</EMailAddress><AcceptableResponseSchema>" +
            "http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a" +
            "</AcceptableResponseSchema></Request></Autodiscover>"
        // The POST request is tried first. If it fails or does not return 200, a plain GET on the
        // same URL is tried.
        val xml = http("$url?emailaddress=$enc", post = req) ?: http("$url?emailaddress=$enc") ?: return null
        val blocks = Regex("<Protocol>(.*?)</Protocol>", RegexOption.DOT_MATCHES_ALL)
            .findAll(xml).map { it.groupValues[1] }.toList()
        if (blocks.isEmpty()) return null
        fun block(type: String): List<String> = blocks.filter { xmlField(it, "Type")?.equals(type, true) == true }
        // Unparsable blocks are dropped, and the first good block of each type becomes the
        // primary. The rest keep document order as alternatives.
        val imap = block("IMAP").mapNotNull { parseAutodiscover(email, it) }
        val smtp = block("SMTP").mapNotNull { parseAutodiscover(email, it) }
        // Both IMAP and SMTP are needed; one alone gives null.
        if (imap.isEmpty() || smtp.isEmpty()) return null
        return Discovered(imap.first(), smtp.first(), null, "autodiscover", alternateImap = imap.drop(1), alternateSmtp = smtp.drop(1))
    }

    // Trimmed text of the first <tag>…</tag> in a block, or null.
    private fun xmlField(b: String, tag: String): String? =
        Regex("<$tag>(.*?)</$tag>", RegexOption.DOT_MATCHES_ALL).find(b)?.groupValues?.get(1)?.trim()

    // One autodiscover <Protocol> block as a server; a blank or templated LoginName falls back to the address.
    private fun parseAutodiscover(email: String, b: String): ServerConfig? {
        val host = xmlField(b, "Server") ?: return null
        val port = xmlField(b, "Port")?.toIntOrNull() ?: return null
        // A LoginName with '%' is treated as an unfilled template, so the full address is used
        // instead.
        val user = xmlField(b, "LoginName")?.takeIf { it.isNotBlank() && '%' !in it } ?: email
        val sslOn = xmlField(b, "SSL")?.equals("on", true) == true ||
            xmlField(b, "Encryption")?.uppercase() == "SSL"
        val starttls = xmlField(b, "Encryption")?.uppercase() in setOf("TLS", "STARTTLS", "AUTO")
        val sec = when {
            sslOn -> Security.SSL
            starttls -> Security.STARTTLS
            // With no SSL or Encryption hint, the well-known TLS ports 993, 465 and 995 mean SSL.
            // Any other port means no encryption.
            port == 993 || port == 465 || port == 995 -> Security.SSL
            else -> Security.NONE
        }
        return ServerConfig(host, port, sec, user)
    }

    // GET, or POST of XML when given; the body on HTTP 200, otherwise null.
    private fun http(url: String, post: String? = null): String? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 6000
        c.readTimeout = 6000
        c.instanceFollowRedirects = true
        c.setRequestProperty("User-Agent", "Lorlaro")
        if (post != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            c.outputStream.use { it.write(post.toByteArray()) }
        }
        try {
            // Any status other than 200 yields null. The connection is released even when reading
            // fails.
            if (c.responseCode == 200) c.inputStream.bufferedReader().readText() else null
        } finally { c.disconnect() }
    } catch (_: Throwable) { null }

    // MX host names for a domain via dns.google, lowest preference first; empty on failure.
    internal fun mxHosts(domain: String): List<String> = try {
        val body = http("https://dns.google/resolve?name=$domain&type=MX") ?: return emptyList()
        JSONObject(body).optJSONArray("Answer")?.let { a ->
            (0 until a.length())
                .map { a.getJSONObject(it).getString("data").trim().split(Regex("\\s+")) }
                .filter { it.size == 2 }
                .sortedBy { it[0].toIntOrNull() ?: 99 }
                .map { it[1].trimEnd('.') }
        } ?: emptyList()
    } catch (_: Throwable) { emptyList() }

    // Zoho settings from an mx*.zoho… MX host: the pro servers of its data centre, with the
    // plain and zoho.com hosts as alternatives.
    internal fun zohoFromMx(email: String, mx: List<String>): Discovered? {
        // For example, mx.zoho.eu gives dc "zoho.eu", and mx2.zohomail.com gives "zohomail.com".
        // Only hosts starting with mx plus optional digits match.
        val dc = mx.firstNotNullOfOrNull { host ->
            Regex("^mx\\d*\\.((?:zoho|zohocloud|zohomail)\\.[a-z.]+)$", RegexOption.IGNORE_CASE)
                .find(host.trimEnd('.'))?.groupValues?.get(1)?.lowercase()
        } ?: return null
        // A zohomail.* data centre has no own-named servers here, so it uses zoho.com.
        val tld = if (dc.startsWith("zoho.") || dc.startsWith("zohocloud.")) dc else "zoho.com"
        val imap = buildList {
            add(zohoImapConfig(email, "imap.$tld"))
            if (tld != "zoho.com") {
                add(zohoImapConfig(email, "imappro.zoho.com"))
                add(zohoImapConfig(email, "imap.zoho.com"))
            }
        }
        val smtp = buildList {
            add(zohoSmtpConfig(email, "smtp.$tld"))
            if (tld != "zoho.com") {
                add(zohoSmtpConfig(email, "smtppro.zoho.com"))
                add(zohoSmtpConfig(email, "smtp.zoho.com"))
            }
            add(ServerConfig("smtppro.$tld", 587, Security.STARTTLS, email))
        }
        // For example, zoho.eu gives "eu", zohocloud.ca gives "ca", and zoho.com gives "com".
        val dcName = tld.removePrefix("zoho.").removePrefix("zohocloud.").ifEmpty { "com" }
        // The primary servers are the pro hosts of the data centre. For zoho.eu that is
        // imappro.zoho.eu and smtppro.zoho.eu, with the plain hosts as alternatives.
        return Discovered(
            zohoImapConfig(email, "imappro.$tld"), zohoSmtpConfig(email, "smtppro.$tld"),
            "Zoho Mail", "Zoho MX records (data centre $dcName)",
            alternateImap = imap, alternateSmtp = smtp,
        )
    }

    // Zoho IMAP and SMTP over TLS on connect.
    private fun zohoImapConfig(email: String, host: String) = ServerConfig(host, 993, Security.SSL, email)
    private fun zohoSmtpConfig(email: String, host: String) = ServerConfig(host, 465, Security.SSL, email)
    /**
     * This matches only the consumer domains in ZohoConsumer. Custom domains go through zohoFromMx
     * instead.
     */
    fun zohoFor(email: String): Discovered? {
        val domain = email.substringAfter('@', "").lowercase()
        val host = ZohoConsumer[domain] ?: return null
        val imap = zohoImapConfig(email, "imap.$host")
        val smtp = zohoSmtpConfig(email, "smtp.$host")
        val dcName = host.removePrefix("zoho.").removePrefix("zohocloud.").ifEmpty { "com" }
        // The only alternative is the same host over STARTTLS on 587.
        val alts = listOf(ServerConfig("smtp.$host", 587, Security.STARTTLS, email))
        return Discovered(imap, smtp, "Zoho Mail", "Zoho data centre ($dcName)", alternateSmtp = alts)
    }

    /**
     * Read Thunderbird-style ISPDB XML: incomingServer / outgoingServer elements with
     * socketType, hostname, port, username and an authentication list. Servers whose
     * authentication list has no password method are skipped; SSL sorts before STARTTLS
     * before the rest.
     */
    internal fun parseIspdb(xml: String, email: String, source: String): Discovered? {
        val local = email.substringBefore('@')
        val domain = email.substringAfter('@')
        fun servers(tag: String, type: String) = ispdbServers(xml, email, local, domain, tag, type)
        fun pick(l: List<Triple<ServerConfig, List<String>, Security>>) =
            l.filter { it.second.isEmpty() || it.second.any { a -> a.startsWith("password") } }
                .sortedWith(compareBy { when (it.third) { Security.SSL -> 0; Security.STARTTLS -> 1; else -> 2 } })
                .map { it.first }
        // ifEmpty returns from parseIspdb itself, so a missing IMAP or SMTP server means no
        // result.
        val imap = pick(servers("incomingServer", "imap")).ifEmpty { return null }
        val smtp = pick(servers("outgoingServer", "smtp")).ifEmpty { return null }
        val name = Regex("<displayShortName>(.*?)</displayShortName>").find(xml)?.groupValues?.get(1)
        return Discovered(
            imap.first(), smtp.first(), name, source,
            alternateImap = imap.drop(1), alternateSmtp = smtp.drop(1),
        )
    }

    // Server entries of one tag and type as (server, authentication methods, security).
    private fun ispdbServers(
        xml: String, email: String, local: String, domain: String, tag: String, type: String,
    ): List<Triple<ServerConfig, List<String>, Security>> {
        // ISPDB username placeholders are filled from the address; no username means the full address.
        fun user(u: String?) = (u ?: "%EMAILADDRESS%")
            .replace("%EMAILADDRESS%", email).replace("%EMAILLOCALPART%", local).replace("%EMAILDOMAIN%", domain)
        // The opening tag must match exactly, with type in double quotes and no other attributes
        // before it.
        return Regex("<$tag type=\"$type\">(.*?)</$tag>", RegexOption.DOT_MATCHES_ALL).findAll(xml).mapNotNull { m ->
            val b = m.groupValues[1]
            val sec = when (xmlField(b, "socketType")?.uppercase()) {
                "SSL" -> Security.SSL
                "STARTTLS" -> Security.STARTTLS
                else -> Security.NONE
            }
            val auths = Regex("<authentication>(.*?)</authentication>").findAll(b).map { it.groupValues[1] }.toList()
            // Entries without a hostname or a numeric port are skipped.
            val host = xmlField(b, "hostname") ?: return@mapNotNull null
            val port = xmlField(b, "port")?.toIntOrNull() ?: return@mapNotNull null
            Triple(ServerConfig(host, port, sec, user(xmlField(b, "username"))), auths, sec)
        }.toList()
    }

    // --- OX App Suite ------------------------------------------------------

    // OX Cloud settings from the region in a cloudNN.<region>…oxcs.net MX host. Known regions are
    // us and eu; any other region falls back to us, and the other known region is the alternative.
    private fun oxImapConfig(email: String, r: String) = ServerConfig("imap.$r.appsuite.cloud", 993, Security.SSL, email)
    private fun oxSmtpConfig(email: String, r: String) = ServerConfig("smtp.$r.appsuite.cloud", 465, Security.SSL, email)

    fun oxFromMx(email: String, mx: List<String>): Discovered? {
        fun currentRegion(): String? = mx.firstNotNullOfOrNull { host ->
            Regex("(?:^|\\.)cloud([a-z]{2})\\.(?:[a-z0-9-]+\\.)*oxcs\\.net$", RegexOption.IGNORE_CASE)
                .find(host.trimEnd('.'))?.groupValues?.get(1)?.lowercase()
        }
        val detected = currentRegion() ?: return null
        val knownRegions = listOf("us", "eu")
        // Any detected region other than us or eu falls back to us. Because of that, eu stays
        // listed as an alternative.
        val primary = if (detected in knownRegions) detected else "us"
        val alternatives = knownRegions.filterNot { it == primary }
        return Discovered(
            oxImapConfig(email, primary),
            oxSmtpConfig(email, primary),
            "OX App Suite",
            "OX Cloud ${primary.uppercase()} (from MX records)",
            alternateImap = alternatives.map { oxImapConfig(email, it) },
            alternateSmtp = listOf(ServerConfig("smtp.$primary.appsuite.cloud", 587, Security.STARTTLS, email)) +
                alternatives.map { oxSmtpConfig(email, it) },
        )
    }
}
