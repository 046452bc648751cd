package app.theme

/** The colour mode chosen in settings (`theme_mode`). */
enum class ThemeMode { SYSTEM, HIGH_CONTRAST }

/** The font chosen in settings (`app_font`). */
enum class AppFont { DEFAULT, INTER, ROBOTO_SERIF }
