package app.lorlaro.mail.ui.screens

/** The libraries the program is built with, as the Licenses screen lists them; [Lib.file] names the licence text. */
internal val libs: List<Lib> = listOf(
    Lib("Kotlin", "JetBrains", "Apache-2.0", "licenses/apache-2.0.txt"),
    Lib("kotlinx.coroutines", "JetBrains", "Apache-2.0", "licenses/apache-2.0.txt"),
    Lib("Compose Multiplatform", "JetBrains and Google", "Apache-2.0", "licenses/apache-2.0.txt"),
    Lib("JavaMail", "Oracle", "CDDL-1.1 or GPL-2.0 with Classpath Exception", "licenses/cddl-1.1.txt"),
    Lib("JSON in Java", "Sean Leary", "Public Domain", "licenses/json.txt"),
    Lib("jsoup", "Jonathan Hedley", "MIT", "licenses/mit-jsoup.txt"),
    Lib("Flying Saucer", "Flying Saucer contributors", "LGPL-2.1", "licenses/lgpl-2.1.txt"),
    Lib("LanguageTool", "LanguageTool contributors", "LGPL-2.1", "licenses/lgpl-2.1.txt"),
    Lib("Compose Rich Editor", "Mohamed Rejeb", "Apache-2.0", "licenses/apache-2.0.txt"),
    Lib("JNA", "JNA contributors", "Apache-2.0 or LGPL-2.1", "licenses/apache-2.0.txt"),
    Lib("SQLite JDBC", "Xerial", "Apache-2.0", "licenses/apache-2.0.txt"),
)
