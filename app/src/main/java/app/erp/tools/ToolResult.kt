package app.erp.tools

/** What a tool call gives back: [SuccessResult], [ErrorResult], [CancelledResult] or [OfflineResult]. */
sealed class ToolResult
