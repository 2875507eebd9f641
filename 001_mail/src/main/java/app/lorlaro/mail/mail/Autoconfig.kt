package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import java.net.HttpURLConnection
import java.net.IDN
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
 * Server discovery, in order:
 *  1. Zoho consumer domains and well-known provider presets
 *  2. MX-based routing for known mail hosts (OX, iCloud custom domains, Zoho)
 *  3. Mozilla autoconfig ISPDB and the domain's own autoconfig files
 *  4. Microsoft Autodiscover
 *  5. DNS SRV records (_imaps/_submission)
 *  6. Provider detection via the first MX record (Google, Outlook, ISPDB by MX domain)
 *  7. Conservative guess + TCP reachability check
 *
 * Finds IMAP/SMTP server settings for an email address: a built-in provider table,
 * Zoho and OX App Suite settings derived from MX records, DNS SRV records ([srvServers]),
 * Microsoft autodiscover ([autodiscover]) and ISPDB-style XML ([parseIspdb]).
 */
object Autoconfig {

    // Zoho consumer domains and the data-centre base their servers live under.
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

    val providers = listOf(
        // Not selectable yet: shown as coming soon.
        Provider(id = "ox", label = "OX App Suite", domains = emptySet(), imap = null, smtp = null,
            help = "OX App Suite is sold by many hosting providers, so the server names depend on yours. Enter your full address and Lorlaro looks them up: your provider's autoconfig, then autodiscover, then DNS SRV records, then a connection check. Your username is your full email address.",
            comingSoon = true),
        Provider(id = "zoho", label = "Zoho Mail",
            domains = ZohoConsumer.keys, imap = null, smtp = null,
            help = "Turn on IMAP access first: Zoho Mail, Settings, Mail Accounts, pick your address, tick IMAP Access, Save. If two-factor sign-in is on, create an app-specific password and paste that here. With a domain of your own, Zoho uses its pro servers; Lorlaro reads your data centre from your MX records.",
            passwordLabel = "Password or app password"),
        Provider(id = "gmail", label = "Gmail",
            domains = setOf("gmail.com", "googlemail.com"),
            imap = Triple("imap.gmail.com", 993, Security.SSL),
            smtp = Triple("smtp.gmail.com", 465, Security.SSL),
            help = "Gmail needs an app password. Turn on 2-Step Verification in your Google Account, then create one at myaccount.google.com/apppasswords and paste the 16 characters here.",
            passwordLabel = "App password",
            oauthProvider = "google",
            verified = true),
        Provider(id = "microsoft", label = "Microsoft 365 / Outlook.com",
            domains = setOf("outlook.com", "hotmail.com", "live.com", "msn.com", "outlook.co.uk", "hotmail.co.uk", "live.ca"),
            imap = Triple("outlook.office365.com", 993, Security.SSL),
            smtp = Triple("smtp-mail.outlook.com", 587, Security.STARTTLS),
            help = "Microsoft has switched off password sign-in for IMAP and SMTP, so these accounts need Microsoft sign-in.",
            oauthOnly = true,
            oauthProvider = "microsoft",
            verified = true),
        Provider(id = "icloud", label = "iCloud Mail",
            domains = setOf("icloud.com", "me.com", "mac.com"),
            imap = Triple("imap.mail.me.com", 993, Security.SSL),
            smtp = Triple("smtp.mail.me.com", 587, Security.STARTTLS),
            help = "iCloud needs an app-specific password (account.apple.com, Sign-In and Security, App-Specific Passwords). Sign in with your @icloud.com address: your other aliases and custom domain addresses are found afterwards and added under Send-as addresses.",
            passwordLabel = "App-specific password",
            localPartUser = true),
        Provider(id = "yahoo", label = "Yahoo Mail",
            domains = setOf("yahoo.com", "ymail.com", "rocketmail.com", "yahoo.co.uk", "yahoo.ca"),
            imap = Triple("imap.mail.yahoo.com", 993, Security.SSL),
            smtp = Triple("smtp.mail.yahoo.com", 465, Security.SSL),
            help = "Yahoo needs an app password.", passwordLabel = "App password",
            verified = true),
        Provider(id = "aol", label = "AOL Mail",
            domains = setOf("aol.com", "aim.com"),
            imap = Triple("imap.aol.com", 993, Security.SSL),
            smtp = Triple("smtp.aol.com", 465, Security.SSL),
            help = "AOL needs an app password.", passwordLabel = "App password",
            verified = true),
        Provider(id = "fastmail", label = "Fastmail",
            domains = setOf("fastmail.com", "fastmail.fm"),
            imap = Triple("imap.fastmail.com", 993, Security.SSL),
            smtp = Triple("smtp.fastmail.com", 465, Security.SSL),
            help = "Fastmail needs an app password.",
            passwordLabel = "App password",
            verified = true),
        Provider(id = "gmx", label = "GMX",
            domains = setOf("gmx.com", "gmx.net", "gmx.de"),
            imap = Triple("imap.gmx.com", 993, Security.SSL),
            smtp = Triple("mail.gmx.com", 465, Security.SSL),
            help = "Enable IMAP access in GMX settings first.",
            verified = true),
        Provider(id = "ionos", label = "IONOS",
            domains = setOf("ionos.com", "ionos.de", "1and1.com", "1and1.fr"),
            imap = Triple("imap.ionos.com", 993, Security.SSL),
            smtp = Triple("smtp.ionos.com", 465, Security.SSL),
            help = "Use your full email address as the username.",
            verified = true),
    )

    /**
     * Only these providers can take a password sign-in; coming-soon and oauthOnly providers are
     * left out.
     * Providers that allow only provider sign-in are left out of the list of ready providers.
     */
    val ready: List<Provider> get() = providers.filter { !it.comingSoon && !it.oauthOnly }
    val soon: List<Provider> get() = providers.filter { it.comingSoon }

    fun providerFor(email: String): Provider? {
        val domain = email.substringAfter('@', "").lowercase()
        // Only exact domain matches count, so subdomains are not matched. Coming-soon providers
        // are skipped.
        // An address without '@' gives an empty domain, which matches no provider.
        return providers.firstOrNull { !it.comingSoon && domain in it.domains }
    }

    fun byId(id: String?): Provider? = providers.firstOrNull { it.id == id }

    // Provider-specific help note for a server hostname, or null when none applies.
    fun appPasswordHint(host: String): String? {
        val h = host.lowercase()
        return when {
            // The host is lowercased, so matching ignores case. The first matching suffix decides
            // the hint.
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

    /**
     * Discover server settings for [email], then strip anything that is not TLS from every path
     * (primary and alternatives). Fails when no TLS path survives, rather than silently
     * downgrading the connection security.
     */
    // providerId "ox" adds the OX Cloud hosts to the guessed servers.
    suspend fun discover(email: String, providerId: String? = null): Result<Discovered> =
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher because the HTTP calls and socket probes block.
            discoverServers(email, providerId)
        }.mapCatching {
            // A null from tlsOnly means IMAP or SMTP had no TLS candidate; mapCatching turns the throw
            // into a failed Result.
            it.tlsOnly() ?: throw MailException(
                "Couldn't find secure IMAP and SMTP settings. Enter TLS server settings manually."
            )
        }

    /**
     * Tries each discovery source in a fixed order and returns the first hit, so an earlier source
     * always wins over a later one.
     */
    private suspend fun discoverServers(email: String, providerId: String?): Result<Discovered> {
        // Rejects input with no '@' or a host without a dot, such as "user@localhost".
        val domain = dnsHost(email.substringAfterLast('@', ""))
            ?.takeIf { it.contains('.') }
            ?: return Result.failure(IllegalArgumentException("Enter a full email address"))
        val ox = providerId == "ox"

        // Domain-based fast paths first. MX lookups tell us whether a custom domain sits on a
        // provider whose server names we know.
        // Zoho consumer domains are resolved from the table without any network call, so
        // this runs before the MX lookup.
        zohoFor(email)?.let { return Result.success(it) }
        // zohoFor has to stay ahead of this lookup. The Zoho provider lists the ZohoConsumer
        // domains but has null imap and smtp, so preset would throw on its !! if a Zoho address
        // reached it.
        // A picked provider with both presets wins over the one found by domain.
        // Known providers are checked before any network lookup, so they need no DNS or HTTP.
        (byId(providerId)?.takeIf { it.imap != null && it.smtp != null } ?: providerFor(email))?.let { provider ->
            if (provider.oauthOnly) return Result.failure(OAuthRequired(provider.help))
            return Result.success(preset(provider, email, "Lorlaro presets"))
        }
        // The MX list is fetched once and reused by the OX, Zoho and parent-domain checks below.
        val mx = mxHosts(domain)
        // OX mail hosts recognised from the MX records.
        // OX is checked before Zoho on the same MX list. If the two patterns ever both
        // matched, OX would win.
        oxFromMx(email, mx)?.let { return Result.success(it) }
        // A custom domain on iCloud cannot be signed in with its own address. It fails here,
        // before any autoconfig lookup.
        if (mx.any { it.lowercase().trimEnd('.').endsWith(".mail.icloud.com") }) {
            return Result.failure(
                IllegalArgumentException(IcloudCustomDomain)
            )
        }
        // Zoho mail hosts recognised from the MX records.
        zohoFromMx(email, mx)?.let { return Result.success(it) }

        // 3. Mozilla ISPDB, then the domain's own autoconfig files
        // The address is URL-encoded because '@' and '+' would otherwise break the query string.
        val enc = URLEncoder.encode(email, "UTF-8")
        val ispdb = listOf(
            "https://autoconfig.thunderbird.net/v1.1/$domain" to "Mozilla ISPDB",
            "https://autoconfig.$domain/mail/config-v1.1.xml?emailaddress=$enc" to "$domain autoconfig",
            "https://$domain/.well-known/autoconfig/mail/config-v1.1.xml?emailaddress=$enc" to "$domain autoconfig",
        )
        for ((url, source) in ispdb) {
            // An unreachable or failed source moves on to the next URL. The first one that parses
            // wins.
            parseIspdb(http(url) ?: continue, email, source)?.let { return Result.success(it) }
        }
        // 4. Microsoft Autodiscover on the domain's own endpoints
        // autodiscover.<domain> + plain <domain>.
        val autodiscoverUrls = listOf(
            "https://autodiscover.$domain/autodiscover/autodiscover.xml" to "autodiscover.$domain",
            "https://$domain/autodiscover/autodiscover.xml" to "$domain autodiscover",
        )
        for ((url, source) in autodiscoverUrls) {
            // The source label replaces the "autodiscover" set inside autodiscover().
            autodiscover(url, email)?.let { return Result.success(it.copy(source = source)) }
        }
        // 5. DNS SRV records (_imap opt-in, _imaps direct TLS; _submission for SMTP)
        srvServers(domain, email)?.let { discovered ->
            tlsOnly(discovered)?.let { return Result.success(it) }
        }
        // 6. Provider detection via MX records
        // Mail hosted elsewhere: judge by the parent domain of the first MX host.
        mx.firstOrNull()?.let { firstMx ->
            dnsHost(firstMx)?.let { namedHost ->
                val mxDomain = namedHost.trimEnd('.').split('.').takeLast(2).joinToString(".")
                // Keeps the last two labels of the first MX host. For example,
                // "aspmx.l.google.com" gives "google.com" and "mail.protection.outlook.com" gives
                // "outlook.com".
                when (mxDomain) {
                    "google.com", "googlemail.com" -> {
                        // first throws if no provider has the id "gmail".
                        providers.first { it.id == "gmail" }.let {
                            return Result.success(preset(it, email, "MX record (Google Workspace)"))
                        }
                    }
                    "outlook.com" -> return Result.failure(OAuthRequired(
                        "This looks like a Microsoft mailbox. Microsoft accounts sign in with Microsoft, not a password."))
                    else -> http("https://autoconfig.thunderbird.net/v1.1/$mxDomain")
                        ?.let { parseIspdb(it, email, "MX record ($mxDomain)") }?.let { return Result.success(it) }
                }
            }
        }
        // 7. Conservative guess, but verify reachability: servers that answered go first
        val candidates = imapCandidates(domain, ox)
        // Probes run one after another with 2.5 s timeouts. Reachable servers go first, and
        // distinct keeps first occurrences, so unreachable candidates still follow as alternates.
        // Probing every candidate can take one connection timeout per host.
        val live = candidates.filter { probe(it.host, it.port, it.security == Security.SSL) }
        val ordered = (live + candidates).distinct()
        // Never empty, because imapCandidates always holds at least three entries.
        val imap = ordered.first()
        // Passes the probe-ordered list, so SMTP pairs with whichever IMAP host answered first. If
        // that is mail.$domain, no paired host is added.
        val smtpAll = smtpCandidates(domain, ox, ordered)
        // SMTP endpoints that answer a greeting come first.
        val smtpLive = smtpAll.filter { probeSmtp(it.host, it.port, it.security == Security.SSL) }
        // Live SMTP servers lead. Deduplicating on host and port keeps the first copy of each
        // pair.
        // Keyed on host and port, so one host can appear with several SMTP ports.
        val smtpHosts = (smtpLive + smtpAll).distinctBy { it.host to it.port }
        val smtp = smtpHosts.first()
        return Result.success(Discovered(imap.copy(username = email), smtp.copy(username = email),
            provider = if (ox) "OX App Suite" else null,
            source = if (live.isNotEmpty()) "Connection check (${imap.host} answered)" else "Guessed from domain",
            altImap = ordered.drop(1), altSmtp = smtpHosts.drop(1)))
    }

    private fun preset(provider: Provider, email: String, source: String): Discovered {
        // Precondition: provider has non-null imap and smtp. Among providers that providerFor can
        // return, only Zoho lacks them, and zohoFor catches it first. Microsoft is oauthOnly and
        // is turned away before preset is called.
        val (ih, ip, isec) = provider.imap!!
        val (sh, sp, ssec) = provider.smtp!!
        // For localPartUser providers, the IMAP user is the text before '@' and localPartUser
        // keeps the full address.
        val local = email.substringBefore('@')
        return Discovered(
            ServerConfig(ih, ip, isec, if (provider.localPartUser) local else email),
            ServerConfig(sh, sp, ssec, email),
            provider.label, source,
            altImapUser = if (provider.localPartUser) email else null,
        )
    }

    /**
     * User is empty here; discoverServers fills in the address through copy.
     */
    // Hosts to try, most common first.
    private fun imapCandidates(domain: String, ox: Boolean) = buildList {
        add(ServerConfig("imap.$domain", 993, Security.SSL, ""))
        add(ServerConfig("mail.$domain", 993, Security.SSL, ""))
        add(ServerConfig("imap.$domain", 143, Security.STARTTLS, ""))
        if (ox) OxCloudHosts.forEach { add(ServerConfig(it, 993, Security.SSL, "")) }
    }.distinct()

    private fun smtpCandidates(domain: String, ox: Boolean, imapCandidates: List<ServerConfig>) = buildList {
        // Pair SMTP with the IMAP server: most hosts put both on the same box.
        imapCandidates.firstOrNull()?.host?.takeIf { it.startsWith("imap.") }?.let { imapHost ->
            val base = "smtp." + imapHost.removePrefix("imap.")
            add(ServerConfig(base, 465, Security.SSL, ""))
            add(ServerConfig(base, 587, Security.STARTTLS, ""))
        }
        add(ServerConfig("smtp.$domain", 465, Security.SSL, ""))
        add(ServerConfig("smtp.$domain", 587, Security.STARTTLS, ""))
        add(ServerConfig("mail.$domain", 587, Security.STARTTLS, ""))
        if (ox) {
            add(ServerConfig("smtp.us.appsuite.cloud", 465, Security.SSL, ""))
            add(ServerConfig("smtp.eu.appsuite.cloud", 465, Security.SSL, ""))
        }
        // The port 25 fallback is added last, so it ranks below every submission port.
        // Port 25 only when imap.<domain> is among the IMAP candidates.
        if (imapCandidates.any { it.host == "imap.$domain" }) {
            add(ServerConfig("smtp.$domain", 25, Security.STARTTLS, ""))
        }
    }.distinctBy { it.host to it.port }

    // A raw SSLSocket does no hostname check by default, so verify the server certificate
    // against the host name ourselves.
    private fun tlsGreeting(host: String, port: Int): String =
        Socket().use { tcp ->
            tcp.connect(InetSocketAddress(host, port), 2500)
            // The 2500 in connect bounds only the TCP connect. soTimeout bounds each read, so a
            // silent server cannot stall the probe.
            tcp.soTimeout = 2500
            ((SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(tcp, host, port, true) as SSLSocket)
                .use { tls ->
                    tls.soTimeout = 2500
                    // With endpoint identification set, the handshake throws on a certificate that
                    // does not match host. The probes catch that and report the server as not
                    // answering.
                    tls.sslParameters = tls.sslParameters.apply {
                        endpointIdentificationAlgorithm = "HTTPS"
                    }
                    tls.startHandshake()
                    // This is a non-local return out of both use blocks, so both are closed.
                    // createSocket was given autoClose = true, so closing tls also closes tcp.
                    return tls.inputStream.bufferedReader().readLine().orEmpty()
                }
        }

    // TCP probe: did anything even answer on this port with an IMAP-ish greeting?
    // True when the host answers with an IMAP greeting.
    private fun probe(host: String, port: Int, tls: Boolean): Boolean = runCatching {
        val greeting = if (tls) tlsGreeting(host, port) else
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), 2500)
                s.soTimeout = 2500
                s.inputStream.bufferedReader().readLine().orEmpty()
            }
        // Any of the three IMAP greeting forms proves an IMAP server is there, even a BYE that
        // refuses the session.
        // A server that closes without a line gives an empty greeting, which matches no prefix
        // and yields false.
        greeting.startsWith("* OK") || greeting.startsWith("* PREAUTH") || greeting.startsWith("* BYE")
    }.getOrDefault(false)

    // TCP probe for SMTP: a 220 greeting means an SMTP server answered.
    private fun probeSmtp(host: String, port: Int, tls: Boolean): Boolean = runCatching {
        val greeting = if (tls) tlsGreeting(host, port) else
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), 2500)
                s.soTimeout = 2500
                s.inputStream.bufferedReader().readLine().orEmpty()
            }
        // Only a 220 greeting counts as an SMTP answer. An error line or an empty read means no.
        greeting.startsWith("220")
    }.getOrDefault(false)

    /**
     * Non-greedy and first match only, so the first <tag> in the block wins. Tags carrying
     * attributes are not matched.
     */
    // Trimmed text of the first <tag>…</tag> in a block, or null.
    private fun xmlField(block: String, tag: String): String? =
        Regex("<$tag>(.*?)</$tag>", RegexOption.DOT_MATCHES_ALL).find(block)?.groupValues?.get(1)?.trim()

    // --- DNS SRV ---------------------------------------------------------------------------

    // RFC 6186 service discovery: _imaps/_imap for receiving, _submission for sending.
    // The lowest-priority record wins per service.
    /**
     * RFC 6186 service discovery via DNS SRV. Prefers _imaps over _imap; SMTP comes from the
     * _submission record, or falls back to the IMAP host on 465 (with _imaps) or 587.
     */
    private suspend fun srvServers(domain: String, email: String): Discovered? {
        // _imaps wins over _imap. Only an _imaps hit gives SSL; a plain _imap record means
        // STARTTLS.
        val imaps = srvRecord("_imaps._tcp.$domain")
        // With neither _imaps nor _imap records, SRV discovery gives nothing and returns null.
        val imap = imaps ?: srvRecord("_imap._tcp.$domain") ?: return null
        val imapSsl = imaps != null
        val submission = srvRecord("_submission._tcp.$domain")
        // Without a _submission record, SMTP falls back to the IMAP host. Its port is 465 after
        // _imaps and 587 after _imap.
        val smtpHost = submission?.first ?: imap.first
        // SMTP security follows the port alone: 465 is SSL and every other port is STARTTLS.
        val smtpPort = submission?.second ?: if (imapSsl) 465 else 587
        return Discovered(
            ServerConfig(imap.first, imap.second,
                if (imapSsl) Security.SSL else Security.STARTTLS, email),
            ServerConfig(smtpHost, smtpPort,
                if (smtpPort == 465) Security.SSL else Security.STARTTLS, email),
            provider = null,
            source = "DNS SRV records (_imaps/_submission)",
        )
    }

    // --- Microsoft Autodiscover --------------------------------------------------------------

    // One autodiscover <Protocol> block per server; the POST request is tried first. If it fails
    // or does not return 200, a plain GET on the same URL is tried.
    private fun autodiscover(url: String, email: String): Discovered? {
        val encoded = java.net.URLEncoder.encode(email, "UTF-8")
        // The address goes into XML text, so &, < and > are escaped. The ampersand is replaced
        // first so the other escapes are not escaped twice.
        val xmlEmail = email.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val request = """<?xml version="1.0" encoding="utf-8"?><Autodiscover xmlns="http://schemas.microsoft.com/exchange/autodiscover/outlook/requestschema/2006"><Request><EMailAddress>$xmlEmail</EMailAddress><AcceptableResponseSchema>http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a</AcceptableResponseSchema></Request></Autodiscover>"""
        // POST comes first, then a plain GET. A null from both means this endpoint yields nothing.
        val response = http("$url?emailaddress=$encoded", post = request)
            ?: http("$url?emailaddress=$encoded") ?: return null
        val protocols = Regex("""<Protocol>(.*?)</Protocol>""", RegexOption.DOT_MATCHES_ALL)
            .findAll(response).map { it.groupValues[1] }.toList()
        if (protocols.isEmpty()) return null
        // The type match ignores case. A block with no Type field matches neither list.
        // Unparsable blocks are dropped, and the first good block of each type becomes the
        // primary. The rest keep document order as alternatives.
        val imaps = protocols.filter { autodiscoverField(it, "Type").equals("IMAP", true) }
            .mapNotNull { autodiscoverParse(email, it) }
        val smtps = protocols.filter { autodiscoverField(it, "Type").equals("SMTP", true) }
            .mapNotNull { autodiscoverParse(email, it) }
        // Both an IMAP and an SMTP entry are required; one alone yields nothing.
        if (imaps.isEmpty() || smtps.isEmpty()) return null
        return tlsOnly(Discovered(imaps.first(), smtps.first(), null, source = "autodiscover",
            altImap = imaps.drop(1), altSmtp = smtps.drop(1)))
    }

    private fun autodiscoverField(block: String, tag: String) =
        Regex("<$tag>(.*?)</$tag>", RegexOption.DOT_MATCHES_ALL)
            .find(block)?.groupValues?.get(1)?.trim()

    private fun autodiscoverParse(email: String, block: String): ServerConfig? {
        val host = autodiscoverField(block, "Server") ?: return null
        val port = autodiscoverField(block, "Port")?.toIntOrNull() ?: return null
        val username = autodiscoverField(block, "LoginName")
            ?.takeIf { it.isNotBlank() && !it.contains('%') } ?: email
        val ssl = autodiscoverField(block, "SSL")?.uppercase()
        val encryption = autodiscoverField(block, "Encryption")?.uppercase()
        // SSL=ON or Encryption=SSL gives SSL, and TLS, STARTTLS or AUTO give STARTTLS. With
        // neither field present, 993, 465 and 995 count as SSL. Any other combination, such as SSL=OFF,
        // is NONE.
        val security = when {
            ssl == "ON" || encryption == "SSL" -> Security.SSL
            encryption in setOf("TLS", "STARTTLS", "AUTO") -> Security.STARTTLS
            ssl == null && encryption == null -> if (port == 993 || port == 465 || port == 995) Security.SSL else Security.NONE
            else -> Security.NONE
        }
        return ServerConfig(host, port, security, username)
    }

    // --- HTTP --------------------------------------------------------------------------------

    // GET, or POST of XML when given; the body on HTTP 200, otherwise null.
    private fun http(url: String, post: String? = null): String? = runCatching {
        val connection = URL(url)
        // A non-https URL returns null before any connection is opened.
        if (connection.protocol != "https") return null
        (connection.openConnection() as HttpURLConnection).run {
            connectTimeout = 6000
            readTimeout = 6000
            // Redirects are not followed. A 3xx response is not 200, so it yields null.
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", "Lorlaro")
            if (post != null) {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                // Kotlin's toByteArray encodes as UTF-8, matching the declared charset.
                outputStream.use { it.write(post.toByteArray()) }
            }
            try {
                // Any status other than 200 yields null. Connection errors and thrown exceptions
                // become null through getOrNull.
                if (responseCode != 200) null else inputStream.bufferedReader().readText()
            } finally {
                // disconnect runs whether the read succeeds or throws.
                disconnect()
            }
        }
    }.getOrNull()

    // --- Zoho ------------------------------------------------------------------------------

    // Zoho runs one product across data centres: 993 for reading, 465 for sending. Free @zoho
    // addresses sit on the shared hosts for their region; custom domains sit on whichever data
    // centre they registered in, identifiable from the suffix their MX records point at.
    /**
     * This matches only the consumer domains in ZohoConsumer. Custom domains go through zohoFromMx
     * instead.
     */
    fun zohoFor(email: String): Discovered? {
        val region = ZohoConsumer[email.substringAfter('@', "").lowercase()] ?: return null
        val imap = ServerConfig("imap.$region", 993, Security.SSL, email)
        val smtp = ServerConfig("smtp.$region", 465, Security.SSL, email)
        // The only alternative is the same host over STARTTLS on 587.
        return Discovered(
            imap, smtp, "Zoho Mail", "Zoho data centre (${region.removePrefix("zoho.").removePrefix("zohocloud.").ifEmpty { "com" }})",
            altSmtp = listOf(ServerConfig("smtp.$region", 587, Security.STARTTLS, email)),
        )
    }

    // Zoho settings from an mx*.zoho… MX host: the pro servers of its data centre, with the
    // plain and zoho.com hosts as alternatives.
    private fun zohoFromMx(email: String, mx: List<String>): Discovered? {
        // Matches names such as "mx.zoho.eu" and "mx2.zoho.com.au"; group 1 is the domain after
        // the mx label.
        // Only hosts starting with mx plus optional digits match.
        // For example, mx.zoho.eu gives dc "zoho.eu", and mx2.zohomail.com gives "zohomail.com".
        val zohoDomain = mx.firstNotNullOfOrNull { line ->
            Regex("""^mx\d*\.((?:zoho|zohocloud|zohomail)\.[a-z.]+)$""", RegexOption.IGNORE_CASE)
                .find(line.trimEnd('.'))?.groupValues?.get(1)?.lowercase()
        } ?: return null
        // A zohomail.* MX domain has no hosts of its own here, so it falls back to zoho.com.
        val base = if (zohoDomain.startsWith("zoho.") || zohoDomain.startsWith("zohocloud.")) zohoDomain else "zoho.com"
        // Custom domains use the pro hosts of their data centre; the generic hosts, and outside
        // zoho.com also the zoho.com hosts, are kept as alternates.
        val imaps = buildList {
            // The primary server is imappro.$base. imap.$base, and outside zoho.com also both
            // zoho.com hosts, are kept only as alternates.
            add(zohoImap("imap.$base", email))
            if (base != "zoho.com") {
                add(zohoImap("imappro.zoho.com", email)); add(zohoImap("imap.zoho.com", email))
            }
        }
        val smtps = buildList {
            add(zohoSmtp("smtp.$base", email))
            if (base != "zoho.com") {
                add(zohoSmtp("smtppro.zoho.com", email)); add(zohoSmtp("smtp.zoho.com", email))
            }
            // A STARTTLS 587 fallback goes on the pro SMTP host of the same data centre.
            add(ServerConfig("smtppro.$base", 587, Security.STARTTLS, email))
        }
        return Discovered(
            // The primary servers are the pro hosts of the data centre. For zoho.eu that is
            // imappro.zoho.eu and smtppro.zoho.eu, with the plain hosts as alternatives.
            // For example, zoho.eu gives "eu", zohocloud.ca gives "ca", and zoho.com gives "com".
            zohoImap("imappro.$base", email), zohoSmtp("smtppro.$base", email), "Zoho Mail",
            "Zoho MX records (data centre ${base.removePrefix("zoho.").removePrefix("zohocloud.").ifEmpty { "com" }})",
            altImap = imaps, altSmtp = smtps,
        )
    }

    private fun zohoImap(host: String, email: String) =
        ServerConfig(host, 993, Security.SSL, email)

    private fun zohoSmtp(host: String, email: String) =
        ServerConfig(host, 465, Security.SSL, email)

    // --- OX App Suite ------------------------------------------------------------------------

    // OX Cloud mailboxes are recognised by an MX record of the form cloud<region>.….oxcs.net;
    // IMAP and SMTP then live on the appsuite.cloud hosts of that region.
    fun oxFromMx(email: String, mx: List<String>): Discovered? {
        // For example, an MX host such as "cloudeu.mail.oxcs.net" gives region "eu".
        val region = mx.firstNotNullOfOrNull { line ->
            Regex("""(?:^|\.)cloud([a-z]{2})\.(?:[a-z0-9-]+\.)*oxcs\.net$""", RegexOption.IGNORE_CASE)
                .find(line.trimEnd('.'))?.groupValues?.get(1)?.lowercase()
        } ?: return null
        val regions = listOf("us", "eu")
        // A region other than us or eu falls back to us. The remaining region becomes the
        // alternate.
        val primary = if (regions.contains(region)) region else "us"
        val others = regions.filter { it != primary }
        val imap = oxFromMxImap(email, primary)
        val smtp = oxFromMxSmtp(email, primary)
        return Discovered(imap, smtp, "OX App Suite",
            "OX Cloud ${primary.uppercase()} (from MX records)",
            altImap = others.map { oxFromMxImap(email, it) },
            altSmtp = listOf(ServerConfig("smtp.$primary.appsuite.cloud", 587, Security.STARTTLS, email)) +
                others.map { oxFromMxSmtp(email, it) })
    }

    private fun oxFromMxImap(email: String, r: String) =
        ServerConfig("imap.$r.appsuite.cloud", 993, Security.SSL, email)

    private fun oxFromMxSmtp(email: String, r: String) =
        ServerConfig("smtp.$r.appsuite.cloud", 465, Security.SSL, email)

    // --- DNS ---------------------------------------------------------------------------------

    private fun srvRecord(name: String): Pair<String, Int>? = runCatching {
        val body = http("https://dns.google/resolve?name=$name&type=SRV") ?: return null
        val answers = JSONObject(body).optJSONArray("Answer") ?: return null
        val records = (0 until answers.length()).map {
            answers.getJSONObject(it).getString("data").trim().split(Regex("\\s+"))
        }.filter { it.size == 4 }
        // Each record reads "priority weight port target". Weight is ignored, an unparsable
        // priority sorts as 99, and an unparsable port becomes 0.
        records.minByOrNull { it[0].toIntOrNull() ?: 99 }
            ?.let { it[3].trimEnd('.') to (it[2].toIntOrNull() ?: 0) }
    }.getOrNull()

    // MX host names for a domain via dns.google, lowest preference first; empty on failure.
    /**
     * Each MX answer reads "preference host.", such as "10 mx.example.com.". Hosts come back
     * sorted by preference with the trailing dot removed.
     */
    private fun mxHosts(domain: String): List<String> = runCatching {
        val body = http("https://dns.google/resolve?name=$domain&type=MX") ?: return emptyList()
        val answers = JSONObject(body).optJSONArray("Answer") ?: return emptyList()
        (0 until answers.length())
            .map { answers.getJSONObject(it).getString("data").trim().split(Regex("\\s+")) }
            .filter { it.size == 2 }
            .sortedWith(MxHostsComparator())
            .map { it[1].trimEnd('.') }
    }.getOrDefault(emptyList())

    // --- XML -------------------------------------------------------------------------------

    /**
     * Read Thunderbird-style ISPDB XML: incomingServer / outgoingServer elements with
     * socketType, hostname, port, username and an authentication list. Servers whose
     * authentication list has no password method are skipped; SSL sorts before STARTTLS
     * before the rest.
     */
    private fun parseIspdb(xml: String, email: String, source: String): Discovered? {
        val local = email.substringBefore('@')
        val domain = email.substringAfter('@')
        fun parse(type: String, tag: String): List<Triple<ServerConfig, List<String>, Security>> =
            Regex("""<$tag type="$type">(.*?)</$tag>""", RegexOption.DOT_MATCHES_ALL)
                .findAll(xml).mapNotNull { m ->
                    val block = m.groupValues[1]
                    val security = when (xmlField(block, "socketType")?.uppercase()) {
                        "SSL" -> Security.SSL
                        "STARTTLS" -> Security.STARTTLS
                        else -> Security.NONE
                    }
                    // There is no DOT_MATCHES_ALL here, so an authentication value spanning lines
                    // is not seen.
                    val auths = Regex("""<authentication>(.*?)</authentication>""")
                        .findAll(block).map { it.groupValues[1] }.toList()
                    Triple(
                        ServerConfig(
                            host = xmlField(block, "hostname") ?: return@mapNotNull null,
                            port = xmlField(block, "port")?.toIntOrNull() ?: return@mapNotNull null,
                            security = security,
                            username = (xmlField(block, "username") ?: "%EMAILADDRESS%")
                                .replace("%EMAILADDRESS%", email)
                                .replace("%EMAILLOCALPART%", local)
                                .replace("%EMAILDOMAIN%", domain),
                        ),
                        auths,
                        security,
                    )
                }.toList()
        // Only endpoints with password login, best-first: implicit TLS, then STARTTLS.
        fun List<Triple<ServerConfig, List<String>, Security>>.pick() = this
            .filter { (_, auths, _) ->
                // Empty means the file didn't say: trust it.
                auths.isEmpty() || auths.any { it.startsWith("password") }
            }
            .sortedBy {
                // sortedBy is stable, so endpoints with equal security keep their order from the
                // file.
                when (it.third) { Security.SSL -> 0; Security.STARTTLS -> 1; else -> 2 }
            }
        val imap = parse("imap", "incomingServer").pick()
        val smtp = parse("smtp", "outgoingServer").pick()
        // Both an IMAP and an SMTP endpoint must survive pick(), otherwise this source yields
        // nothing.
        val imapFirst = imap.firstOrNull()?.first ?: return null
        val smtpFirst = smtp.firstOrNull()?.first ?: return null
        return tlsOnly(Discovered(
            imapFirst, smtpFirst,
            provider = Regex("<displayShortName>(.*?)</displayShortName>").find(xml)?.groupValues?.get(1),
            source = source,
            altImap = imap.drop(1).map { it.first },
            altSmtp = smtp.drop(1).map { it.first },
        ))
    }

    // --- Helpers of the other form of the lookups ------------------------------------------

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

    // Zoho IMAP and SMTP over TLS on connect.
    private fun zohoImapConfig(email: String, host: String) = ServerConfig(host, 993, Security.SSL, email)
    private fun zohoSmtpConfig(email: String, host: String) = ServerConfig(host, 465, Security.SSL, email)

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

    // OX Cloud settings from the region in a cloudNN.<region>…oxcs.net MX host. Known regions are
    // us and eu; any other region falls back to us, and the other known region is the alternative.
    private fun oxImapConfig(email: String, r: String) = ServerConfig("imap.$r.appsuite.cloud", 993, Security.SSL, email)
    private fun oxSmtpConfig(email: String, r: String) = ServerConfig("smtp.$r.appsuite.cloud", 465, Security.SSL, email)

    // The three lookups above drop plaintext paths through the Discovered extension.
    private fun tlsOnly(d: Discovered): Discovered? = d.tlsOnly()

    // Shown when a custom domain's MX records point at iCloud.
    const val IcloudCustomDomain =
        "This address is an iCloud+ custom domain. iCloud only lets mail apps sign in with your @icloud.com address, so add the account with that address and an app-specific password. " +
            "Lorlaro then finds this address in your mail and adds it under Send-as addresses, with its own signature if you want one."
}

/**
 * Drop non-TLS paths so the result never contains plaintext connections.
 */
fun Discovered.tlsOnly(): Discovered? {
    fun List<ServerConfig>.tlsCandidates(primary: ServerConfig): List<ServerConfig> =
        buildList {
            // Primary goes first so it stays preferred; distinct keeps first occurrences,
            // preserving order.
            add(primary)
            addAll(this@tlsCandidates)
        }.filter {
            // Port 0 or anything above 65535 cannot be dialled, so such entries are dropped.
            it.security != Security.NONE && it.port in 1..65535
        }.map {
            // IDNs normalized to ACE (xn--) form.
            val host = dnsHost(it.host) ?: return@map null
            it.copy(host = host)
        }.filterNotNull().distinct()

    val incoming = altImap.tlsCandidates(imap)
    val outgoing = altSmtp.tlsCandidates(smtp)
    val primaryIncoming = incoming.firstOrNull() ?: return null
    val primaryOutgoing = outgoing.firstOrNull() ?: return null
    // altImapUser belongs to the original primary, so it is kept only if that server survived
    // filtering and was compared after host normalization.
    val primaryIncomingHost = dnsHost(imap.host) ?: ""

    return copy(
        imap = primaryIncoming,
        smtp = primaryOutgoing,
        altImapUser = altImapUser.takeIf { primaryIncoming == imap.copy(host = primaryIncomingHost) },
        altImap = incoming.drop(1),
        altSmtp = outgoing.drop(1),
    )
}

/**
 * Normalize a hostname to lowercase ACE form; null if it is not a valid DNS name
 * (empty, longer than 253 characters or with an empty label).
 */
internal fun dnsHost(raw: String): String? {
    val host = runCatching { IDN.toASCII(raw.trimEnd('.'), IDN.USE_STD3_ASCII_RULES) }
        .getOrNull()?.lowercase()
    // "Example.COM." becomes "example.com"; "a..b" is rejected for its empty label.
    return host?.takeIf { it.length in 1..253 && it.split('.').all(String::isNotEmpty) }
}
