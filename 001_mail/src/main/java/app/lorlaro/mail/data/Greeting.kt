package app.lorlaro.mail.data

/**
 * Die Anrede vor dem Mailtext. Reine Funktionen: Vorname aus Anzeigename
 * bzw. Adresse ermitteln und in eine Vorlage einsetzen.
 */
object Greeting {
    /** Standard-Vorlage — {first} wird mit dem Vornamen des Empfängers gefüllt. */
    const val DEFAULT = "Hey {first},"

    /** Vorlagen, die zur Auswahl angeboten werden. */
    val presets = listOf("Hey {first},", "Hi {first},", "Hello {first},", "Dear {first},")

    // Namen / Adressen, die wir NIE als Vornamen übernehmen.
    private val robot = Regex(
        "(?i)^(no-?reply|do-?not-?reply|donotreply|notifications?|mailer-daemon|postmaster|" +
            "support|info|hello|team|admin|billing|sales|news(letter)?)$",
    )

    /**
     * "Vorname Nachname" → "Vorname" · "Nachname, Vorname" → "Vorname" · Adresse als Name → null.
     * Bewusst konservativ: lieber kein Vorname als ein kaputter.
     */
    fun firstName(displayName: String?, email: String?): String? {
        val local = email?.substringBefore('@')?.trim().orEmpty()
        // A function mailbox such as "noreply@…" yields null even when the display name looks
        // personal.
        if (local.isNotEmpty() && robot.matches(local)) return null // Funktionspostfach

        val raw = displayName?.trim()?.trim('"', '\'')?.takeIf { it.isNotBlank() } ?: return null
        // E-Mail-Adresse als Name: kein Vorname
        if (raw.contains('@')) return null

        // Genau ein Komma: "Nachname, Vorname" umdrehen
        val ordered = if (raw.count { it == ',' } == 1) {
            // "Berg, Anna" becomes "Anna Berg"; with two or more commas the name stays as it is.
            raw.substringAfter(',').trim() + ' ' + raw.substringBefore(',').trim()
        } else {
            raw
        }
        val first = ordered.split(Regex("\\s+")).firstOrNull()?.trim(',', '.', ';', ':')
            ?.takeIf { it.isNotBlank() }
            ?: return null
        // Ziffern, Punkte, Unterstriche oder Schrägstriche deuten nicht auf einen Vornamen hin
        if (first.any { it.isDigit() || it == '.' || it == '_' || it == '/' }) return null
        // A single letter, such as the initial in "J.", is rejected, as are role words such as
        // "Team".
        if (first.length < 2 || robot.matches(first)) return null
        val head = first.first()
        if (!head.isLetter()) return null
        // "ANNA-LENA" and "anna-lena" both become "Anna-Lena", while mixed case such as "McKay" is
        // kept.
        if (first == first.uppercase() || first == first.lowercase()) {
            // Durchgehend groß oder klein geschrieben: Groß-/Kleinschreibung normalisieren,
            // auch nach Bindestrichen
            val tame = first.lowercase().replaceFirstChar { it.titlecase() }
            return tame.replace(Regex("-(\\p{L})")) { "-" + it.groupValues[1].uppercase() }
        }
        // Gemischte Schreibweise bleibt unverändert
        return first
    }

    /**
     * Rendert die Anrede. Ohne Vornamen verschwindet der Platzhalter samt
     * angrenzendem Leerraum; bleibt nichts übrig, gibt es keine Anrede.
     */
    fun line(template: String, displayName: String?, email: String?): String? {
        val tpl = template.trim()
        // A blank template means no greeting at all, not an empty line.
        if (tpl.isBlank()) return null
        val first = firstName(displayName, email)
        val out = if (first != null) {
            tpl.replace(Regex("(?i)\\{first\\}"), first)
        } else {
            // Each placeholder is removed along with the whitespace before it, so "Hey {first},"
            // becomes "Hey,".
            tpl.replace(Regex("(?i)\\s*\\{first\\}"), "").replace(Regex("(?i)\\{first\\}\\s*"), "")
        }.trim()
        return out.takeIf { it.isNotBlank() }
    }
}
