/*
 * Maps between the supported languages and their locale tags, and picks the terms-of-service and
 * privacy page address for each language. getLanguage turns a tag back into an enum constant. The
 * enum's basicTosLink and privacyLink properties delegate to the top-level link functions. A new
 * constant needs a branch in each link function. It also needs a branch in getLanguage, or its tag
 * silently resolves to English.
 */
package com.garlenex.fourSecure.register

/**
 * In the order of R.array.bp_language_array, whose spinner position indexes values(). The value
 * is the locale tag sent as "language".
 */
enum class Language(val value: String) {
    Danish("da-DK"),
    German("de-DE"),
    English("en-US"),
    Spanish("es-ES"),
    Finnish("fi-FI"),
    French("fr-FR"),
    Italian("it-IT"),
    Dutch("nl-NL"),
    Polish("pl-PL");

    /**
     * Computed on every read rather than stored, so it always agrees with getBasicTosLink.
     */
    val basicTosLink: String
        get() = getBasicTosLink(this)

    /**
     * Delegates to getPrivacyLink on each read, the same way basicTosLink does.
     */
    val privacyLink: String
        get() = getPrivacyLink(this)
}

/**
 * Matches the whole tag exactly and case-sensitively, for example "de-DE" gives German, while
 * "de-de" or "de" fall through to English, as does any unknown tag.
 */
fun getLanguage(data: String): Language {
    return when (data) {
        "da-DK" -> Language.Danish
        "de-DE" -> Language.German
        "en-US" -> Language.English
        "es-ES" -> Language.Spanish
        "fi-FI" -> Language.Finnish
        "fr-FR" -> Language.French
        "it-IT" -> Language.Italian
        "nl-NL" -> Language.Dutch
        "pl-PL" -> Language.Polish
        else -> {Language.English}
    }
}//fun getLanguage()

/**
 * The when has no else branch, so adding a Language constant stops compilation here until it gets
 * a link, and the same holds for the premium and privacy functions.
 */
fun getBasicTosLink(language: Language): String {
    return  when (language) {
        Language.Danish -> "https://vendor.example/index.php?id=2148&L=1"
        Language.German -> "https://vendor.example/index.php?id=2147"
        Language.English -> "https://vendor.example/index.php?id=2147&L=1"
        Language.Spanish -> "https://vendor.example/index.php?id=2147&L=4"
        Language.Finnish -> "https://vendor.example/index.php?id=2147&L=12"
        Language.French -> "https://vendor.example/index.php?id=2147&L=7"
        Language.Italian -> "https://vendor.example/index.php?id=2147&L=15"
        Language.Dutch -> "https://vendor.example/index.php?id=2147&L=11"
        Language.Polish -> "https://vendor.example/index.php?id=2147&L=3"
    }
}//fun getBasicTosLink()

/**
 * No enum property exposes this link, so callers pass the Language in directly.
 */
fun getPremiumTosLink(language: Language): String {
    return  when (language) {
        Language.Danish -> "https://vendor.example/index.php?id=2157&L=1"
        Language.German -> "https://vendor.example/index.php?id=2153"
        Language.English -> "https://vendor.example/index.php?id=2153&L=1"
        Language.Spanish -> "https://vendor.example/index.php?id=2153&L=4"
        Language.Finnish -> "https://vendor.example/index.php?id=2153&L=12"
        Language.French -> "https://vendor.example/index.php?id=2153&L=7"
        Language.Italian -> "https://vendor.example/index.php?id=2153&L=15"
        Language.Dutch -> "https://vendor.example/index.php?id=2153&L=11"
        Language.Polish -> "https://vendor.example/index.php?id=2153&L=3"
    }
}//fun getPremiumTosLink()

/**
 * Backs Language.privacyLink, with one branch per constant and no fallback.
 */
fun getPrivacyLink(language: Language): String {
    return  when (language) {
        Language.Danish -> "https://vendor.example/index.php?id=2146&L=1"
        Language.German -> "https://vendor.example/index.php?id=2140"
        Language.English -> "https://vendor.example/index.php?id=2140&L=1"
        Language.Spanish -> "https://vendor.example/index.php?id=2140&L=4"
        Language.Finnish -> "https://vendor.example/index.php?id=2140&L=12"
        Language.French -> "https://vendor.example/index.php?id=2140&L=7"
        Language.Italian -> "https://vendor.example/index.php?id=2140&L=15"
        Language.Dutch -> "https://vendor.example/index.php?id=2140&L=11"
        Language.Polish -> "https://vendor.example/index.php?id=2140&L=3"
    }
}//fun getPrivacyLink()
