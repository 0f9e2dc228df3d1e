package com.garlenex.fourSecure.helpers

/**
 * US states for the panel location. Index 0 of getStates() is the spinner's hint entry, so position
 * 0 means nothing chosen; it maps to the empty short form.
 */
object StateHelper {

    private const val HINT = "State"

    private val stateToShortForm = linkedMapOf(
        "Alabama" to "AL", "Alaska" to "AK", "Arizona" to "AZ", "Arkansas" to "AR",
        "California" to "CA", "Colorado" to "CO", "Connecticut" to "CT", "Delaware" to "DE",
        "District of Columbia" to "DC", "Florida" to "FL", "Georgia" to "GA", "Hawaii" to "HI",
        "Idaho" to "ID", "Illinois" to "IL", "Indiana" to "IN", "Iowa" to "IA",
        "Kansas" to "KS", "Kentucky" to "KY", "Louisiana" to "LA", "Maine" to "ME",
        "Maryland" to "MD", "Massachusetts" to "MA", "Michigan" to "MI", "Minnesota" to "MN",
        "Mississippi" to "MS", "Missouri" to "MO", "Montana" to "MT", "Nebraska" to "NE",
        "Nevada" to "NV", "New Hampshire" to "NH", "New Jersey" to "NJ", "New Mexico" to "NM",
        "New York" to "NY", "North Carolina" to "NC", "North Dakota" to "ND", "Ohio" to "OH",
        "Oklahoma" to "OK", "Oregon" to "OR", "Pennsylvania" to "PA", "Rhode Island" to "RI",
        "South Carolina" to "SC", "South Dakota" to "SD", "Tennessee" to "TN", "Texas" to "TX",
        "Utah" to "UT", "Vermont" to "VT", "Virginia" to "VA", "Washington" to "WA",
        "West Virginia" to "WV", "Wisconsin" to "WI", "Wyoming" to "WY"
    )

    fun getStates(): List<String> {
        return listOf(HINT) + stateToShortForm.keys
    }

    // "" for the hint or an unknown name.
    fun mapStateToShortForm(state: String): String {
        return stateToShortForm[state] ?: ""
    }

    // The hint for an unknown short form, so the spinner shows nothing chosen.
    fun mapShortFormToState(shortForm: String): String {
        return stateToShortForm.entries.firstOrNull { it.value == shortForm }?.key ?: HINT
    }
}
