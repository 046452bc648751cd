package app.enroll

/** Where an enrollment attempt stands; [ErrorState] carries the message shown. */
sealed interface EnrollState

/** Nothing submitted yet. */
data object IdleState : EnrollState

data object EnrollingState : EnrollState

data object SuccessState : EnrollState
