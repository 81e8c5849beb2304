package com.obvitro.llaves.core.autotype

/**
 * The fixed set of known web browsers: their names as they appear in window titles and
 * the program keys used to recognise their binaries.
 */
object WebBrowsers {

    /**
     * Whether [program] is one of the known browsers, compared by its [programKey].
     */
    fun isBrowser(program: String): Boolean = program.programKey() in programKeys

    /** The browsers' application names as they appear in window titles. */
    val titleNames = listOf(
        "Mozilla Firefox", "Firefox", "Firefox Developer Edition",
        "Google Chrome", "Chromium",
        "Microsoft Edge",
        "Brave",
        "Vivaldi",
        "Opera",
        "LibreWolf",
        "Waterfox",
        "Tor Browser",
        "Floorp",
        "Zen Browser",
    )

    /**
     * Program keys of the known browsers: plain binary names as well as reverse-domain
     * application ids, all in the reduced form produced by [programKey].
     */
    private val programKeys = setOf(
        "firefox", "firefoxesr", "firefoxdeveloperedition", "firefoxnightly",
        "orgmozillafirefox",
        "googlechrome", "googlechromebeta", "googlechromeunstable", "chrome",
        "comgooglechrome",
        "chromium", "chromiumbrowser", "orgchromiumchromium",
        "microsoftedge", "microsoftedgebeta", "microsoftedgedev", "msedge",
        "commicrosoftedge",
        "brave", "bravebrowser", "combravebrowser",
        "vivaldi", "vivaldistable", "comvivaldivivaldi",
        "opera", "comoperaopera",
        "librewolf", "iogitlablibrewolfcommunity",
        "waterfox", "netwaterfoxwaterfox",
        "torbrowser", "orgtorprojecttorbrowser",
        "floorp", "onefloorpfloorp",
        "zen", "zenbrowser", "appzenbrowserzen",
        "epiphany", "orggnomeepiphany",
        "falkon", "orgkdefalkon",
    )

    /**
     * Cross-desktop key for a program name: lowercase, directory and `.exe` suffix
     * dropped, every non-alphanumeric character removed. "org.mozilla.firefox" ->
     * "orgmozillafirefox", "Mozilla Firefox" -> "mozillafirefox", "org.gnome.Epiphany
     * -bin" -> "orggnomeepiphanybin".
     */
    private fun String.programKey(): String = substringAfterLast('/')
        .substringAfterLast('\\')
        .lowercase()
        .removeSuffix(".exe")
        .filter(Char::isLetterOrDigit)
}
