package com.garlenex.fourSecure.register

/**
 * Each name is an entry of R.array.bp_country_code_array with its spaces removed (the spinner
 * looks it up with valueOf); code is the dial code sent as "country_code".
 */
enum class CountryCode(val code: String) {
    Austria("43"),
    Belgium("32"),
    Denmark("45"),
    Finland("358"),
    France("33"),
    Germany("49"),
    Italy("39"),
    Luxembourg("352"),
    Netherlands("31"),
    Norway("47"),
    Poland("48"),
    Spain("34"),
    Sweden("46"),
    Switzerland("41"),
    UnitedKingdom("44"),
    UnitedStates("1")
}
