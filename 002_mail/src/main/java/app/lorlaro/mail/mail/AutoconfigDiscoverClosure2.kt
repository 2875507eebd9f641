package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Security
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope

/**
 * Tries each discovery source in a fixed order and returns the first hit, so an earlier source
 * always wins over a later one.
 */
internal class AutoconfigDiscoverClosure2(
    private val email: String,
    private val providerId: String,
) : suspend (CoroutineScope) -> Result<Discovered> {
    override suspend fun invoke(scope: CoroutineScope): Result<Discovered> {
        // Text after the last '@' is not used; with no '@' the domain is empty and the address is
        // rejected below.
        val domain = email.substringAfter('@', "").lowercase().trim()
        if (domain.isEmpty() || !domain.contains('.'))
            return Result.failure(IllegalArgumentException("Enter a full email address"))
        val wantsOx = providerId == "ox"

        // Known providers are checked before any network lookup, so they need no DNS or HTTP.
        Autoconfig.zohoFor(email)?.let { return Result.success(it) }

        Autoconfig.providerFor(email)?.let { p ->
            return if (p.oauthOnly) Result.failure(OAuthRequired(p.help))
            else Result.success(Autoconfig.preset(p, email, "Lorlaro presets"))
        }

        // The MX list is fetched once and reused by the OX, Zoho and parent-domain checks below.
        val mx = Autoconfig.mxHosts(domain)

        // OX mail hosts recognised from the MX records.
        Autoconfig.oxFromMx(email, mx)?.let { return Result.success(it) }
        // Zoho mail hosts recognised from the MX records.
        Autoconfig.zohoFromMx(email, mx)?.let { return Result.success(it) }

        // The address is URL-encoded because '@' and '+' would otherwise break the query string.
        val enc = URLEncoder.encode(email, "UTF-8")
        // Mozilla ISPDB, then the domain's own autoconfig files.
        listOf(
            "https://autoconfig.thunderbird.net/v1.1/$domain" to "Mozilla ISPDB",
            "https://autoconfig.$domain/mail/config-v1.1.xml?emailaddress=$enc" to "$domain autoconfig",
            "https://$domain/.well-known/autoconfig/mail/config-v1.1.xml?emailaddress=$enc" to "$domain autoconfig",
        ).forEach { (url, src) -> Autoconfig.http(url)?.let { xml -> Autoconfig.parseIspdb(xml, email, src)?.let { return Result.success(it) } } }

        // autodiscover.<domain> + plain <domain>.
        listOf(
            "https://autodiscover.$domain/autodiscover/autodiscover.xml" to "autodiscover.$domain",
            "https://$domain/autodiscover/autodiscover.xml" to "$domain autodiscover",
        ).forEach { (url, src) -> Autoconfig.autodiscover(url, email)?.let { return Result.success(it.copy(source = src)) } }

        // SRV records of the domain.
        Autoconfig.srvServers(domain, email)?.let { return Result.success(it) }

        // Mail hosted elsewhere: judge by the parent domain of the first MX host.
        mx.firstOrNull()?.let { mxHost ->
            val parent = mxHost.trimEnd('.').split('.').takeLast(2).joinToString(".")
            // Only the last two labels are kept, so "aspmx.l.google.com." gives "google.com".
            when (parent) {
                "google.com", "googlemail.com" -> return Result.success(
                    Autoconfig.preset(Autoconfig.providers.first { it.id == "gmail" }, email, "MX record (Google Workspace)"))
                "outlook.com" -> return Result.failure(OAuthRequired(
                    "This looks like a Microsoft mailbox. Microsoft accounts sign in with Microsoft, not a password."))
                else -> Autoconfig.http("https://autoconfig.thunderbird.net/v1.1/$parent")
                    ?.let { xml -> Autoconfig.parseIspdb(xml, email, "MX record ($parent)") }
                    ?.let { return Result.success(it) }
            }
        }

        // Last resort: guessed hosts, with those that accept a connection first.
        val candidates = Autoconfig.imapCandidates(domain, wantsOx)
        // Probing every candidate can take one connection timeout per host.
        val live = candidates.filter { Autoconfig.probe(it.host, it.port, it.security == Security.SSL) }
        // Hosts that answered go first; the others stay as fallbacks, each host listed once.
        val imapHosts = (live + candidates).distinctBy { it.host }
        // The candidate list is assumed never empty, since first() throws otherwise.
        val imap = imapHosts.first()
        val smtpCands = Autoconfig.smtpCandidates(domain, wantsOx, imapHosts)
        // SMTP endpoints that answer a greeting come first.
        val smtpLive = smtpCands.filter { Autoconfig.probeSmtp(it.host, it.port, it.security == Security.SSL) }
        // Keyed on host and port, so one host can appear with several SMTP ports.
        val smtpCandidates = (smtpLive + smtpCands).distinctBy { it.host to it.port }
        val smtp = smtpCandidates.first()
        return Result.success(
            Discovered(
                imap = imap,
                smtp = smtp,
                provider = if (wantsOx) "OX App Suite" else null,
                source = if (live.isNotEmpty()) "Connection check (${imap.host} answered)" else "Guessed from domain",
                altImap = imapHosts.drop(1),
                altSmtp = smtpCandidates.drop(1),
            )
        )
    }
}
