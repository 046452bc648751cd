package app.erp.tools

/** The groups of tools a turn offers: CORE always, the others when the last user message calls for them. */
enum class ToolCategory { CORE, GUIDED_MODE, PHOTO, REMINDER, KEYWORD }
