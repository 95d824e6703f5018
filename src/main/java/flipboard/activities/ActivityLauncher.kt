package flipboard.activities

/** Handed to a section's presenter by the screen that shows it. */
class ActivityLauncher
