/*
 * Exposes settings state to a screen: the active notification rules from the DAO, plus theme, font
 * and per-language voice choices. The preference values are read once, when the view model is
 * built. Each one seeds a private MutableStateFlow that is exposed only as a read-only StateFlow.
 */
package app.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.security.crypto.EncryptedSharedPreferences
import app.theme.AppFont
import app.theme.ThemeMode
import com.altenex.app.data.local.dao.NotificationRuleDao
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

class SettingsViewModel(
    private val notificationRuleDao: NotificationRuleDao,
    private val preferences: EncryptedSharedPreferences,
) : ViewModel() {

    /**
     * Eager sharing starts collecting in viewModelScope as soon as the view model is created. The
     * list is empty until the first emission and stays subscribed until the scope is cancelled.
     */
    val activeRules = notificationRuleDao.observeActive()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Without a stored theme mode, the older high-contrast flag decides the theme.
    private val _themeMode = MutableStateFlow(
        preferences.getString("theme_mode", null)
            ?.let { stored -> runCatching { ThemeMode.valueOf(stored) }.getOrDefault(ThemeMode.SYSTEM) }
            ?: if (preferences.getBoolean("high_contrast_mode", false)) ThemeMode.HIGH_CONTRAST else ThemeMode.SYSTEM
    )

    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    /**
     * A stored name that matches no AppFont constant falls back to DEFAULT instead of throwing,
     * and so does a missing key.
     */
    private val _appFont = MutableStateFlow(
        preferences.getString("app_font", null)
            ?.let { stored -> runCatching { AppFont.valueOf(stored) }.getOrDefault(AppFont.DEFAULT) }
            ?: AppFont.DEFAULT
    )

    val appFont: StateFlow<AppFont> = _appFont.asStateFlow()

    /**
     * A missing key gives the empty default, and the elvis also covers a null result, so the flow
     * never holds null.
     */
    private val _voiceEnglish = MutableStateFlow(preferences.getString("elevenlabs_voice_en", "") ?: "")

    val voiceEnglish: StateFlow<String> = _voiceEnglish.asStateFlow()

    private val _voiceThai = MutableStateFlow(preferences.getString("elevenlabs_voice_th", "") ?: "")

    val voiceThai: StateFlow<String> = _voiceThai.asStateFlow()

    private val _voiceChinese = MutableStateFlow(preferences.getString("elevenlabs_voice_zh", "") ?: "")

    val voiceChinese: StateFlow<String> = _voiceChinese.asStateFlow()

    /**
     * The voice keys all follow the same pattern, with one stored string per language suffix, and
     * an empty string means no voice is set.
     */
    private val _voiceVietnamese = MutableStateFlow(preferences.getString("elevenlabs_voice_vi", "") ?: "")

    val voiceVietnamese: StateFlow<String> = _voiceVietnamese.asStateFlow()
}
