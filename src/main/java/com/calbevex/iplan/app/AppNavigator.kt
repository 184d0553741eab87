package com.calbevex.iplan.app

import androidx.lifecycle.Lifecycle
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import kotlinx.serialization.json.Json

/**
 * Every navigation action of the app in one place. Each action first dismisses
 * any open input, then changes the back stack of [nav].
 */
internal class AppNavigator(
    private val nav: NavHostController,
    private val preferences: AppPreferences,
    private val dismissInput: () -> Unit,
) {
    fun back() {
        dismissInput()
        nav.popBackStack()
    }

    fun openTask(id: String) {
        dismissInput()
        nav.navigate(PageRoute(PageId.TaskDetail, id)) { launchSingleTop = true }
    }

    fun createTask(date: String?) {
        dismissInput()
        nav.navigate(EditorRoute(PageId.TaskEditor, presetDate = date)) { launchSingleTop = true }
    }

    fun createNote(categoryId: String?) {
        dismissInput()
        nav.navigate(EditorRoute(PageId.NoteEditor, presetCategoryId = categoryId)) { launchSingleTop = true }
    }

    fun openCalendar(route: CalendarRoute) {
        dismissInput()
        nav.navigate(route) { launchSingleTop = true }
    }

    fun weekMore(date: String?, week: String) {
        dismissInput()
        nav.navigate(WeekTasksRoute(date, week)) { launchSingleTop = true }
    }

    /** Park the current long-text value on the current back-stack entry, then open
     *  the requested page. */
    fun editRemark(page: PageId, entityId: String?, value: String) {
        // Stored on the entry that ends up below the new page, which is where readRemark looks for
        // it through previousBackStackEntry.
        nav.currentBackStackEntry?.savedStateHandle?.set("longTextDraft", value)
        openPage(page, entityId)
    }

    /** The long-text value parked by the opener; empty when none was parked. */
    fun readRemark(): String =
        nav.previousBackStackEntry?.savedStateHandle?.get<String>("longTextDraft") ?: ""

    /** Park the initial habit-goal draft on the current entry, then open the builder. */
    fun openHabitGoalDraft(initial: String) {
        dismissInput()
        // Stored on the entry left below the builder, under a key separate from the long-text
        // draft.
        nav.currentBackStackEntry?.savedStateHandle?.set("habitGoalDraft", initial)
        nav.navigate(HabitGoalDraftRoute) { launchSingleTop = true }
    }

    fun openFeature(feature: Feature) {
        // first() throws when no HomePage has this feature.
        openHomePage(HomePage.entries.first { it.feature == feature })
    }

    fun openHomePage(page: HomePage) {
        dismissInput()
        // Enabled home pages are selected on the root; others get their own route.
        if (page in preferences.homeLayout.enabled) {
            preferences.selectHome(page)
            // Pops everything above the root but keeps the root; the return value is ignored, so
            // being on the root already is fine.
            nav.popBackStack(RootRoute::class, inclusive = false, saveState = false)
            return
        }
        val route = FeatureRoute(page)
        // Reuses an entry for this page already on the stack by dropping what sits above it;
        // navigates only when there is none.
        if (!nav.popBackStack(route, inclusive = false, saveState = false)) {
            nav.navigate(route) { launchSingleTop = true }
        }
    }

    fun openPage(page: PageId, entityId: String? = null) {
        dismissInput()
        // Both pages share the theme route, and entityId is dropped for them.
        if (page == PageId.Appearance || page == PageId.PaperSettings) {
            nav.navigate(ThemeRoute) { launchSingleTop = true }
            return
        }
        if (page == PageId.Membership) {
            nav.navigate(MembershipRoute) { launchSingleTop = true }
            return
        }
        if (page == PageId.Account) {
            nav.navigate(AccountRoute) { launchSingleTop = true }
            return
        }
        // Editor-flow pages pass entityId on to the editor route.
        if (page.isEditorFlow) {
            nav.navigate(EditorRoute(page, entityId = entityId)) { launchSingleTop = true }
            return
        }
        // Skip when the very same page route is already on top.
        val route = PageRoute(page, entityId)
        val top = nav.currentBackStackEntry
        if (top != null && top.destination.hasRoute<PageRoute>() &&
            top.toRoute<PageRoute>() == route
        ) {
            return
        }
        // No launchSingleTop here, so the same page with another entityId stacks a new entry.
        nav.navigate(route)
    }

    fun openVideoTutorials() {
        dismissInput()
        nav.navigate(VideoTutorialCatalogRoute) { launchSingleTop = true }
    }

    /** Open the picker sub-route for [kind] with the current [value]. */
    fun choose(kind: PickerKind, requestId: String, value: String) {
        dismissInput()
        nav.navigate(PickerRoute(kind, requestId, value)) { launchSingleTop = true }
    }

    /** From a note version preview opened out of the note history, pop both pages and
     *  hand the chosen version back to the page below as a picker result. */
    fun restoreNoteVersion(saveId: String, noteId: String) {
        // Acts only when the stack ends in history(noteId) with version(saveId) on top; otherwise
        // nothing is popped.
        val note = nav.previousBackStackEntry
            ?.takeIf { e ->
                e.destination.hasRoute<PageRoute>() &&
                    e.toRoute<PageRoute>() == PageRoute(PageId.NoteHistory, noteId)
            } ?: return
        val version = nav.currentBackStackEntry
            ?.takeIf { e ->
                e.destination.hasRoute<PageRoute>() &&
                    e.toRoute<PageRoute>() == PageRoute(PageId.NoteVersion, saveId)
            } ?: return
        // Only act while the version page is in front.
        if (version.lifecycle.currentState != Lifecycle.State.RESUMED) return
        dismissInput()
        // Pop version preview and then history.
        if (!nav.popBackStack()) return
        // If either pop fails, no result is set.
        if (!nav.popBackStack()) return
        // Same key and JSON form as finishPicker, so the page that opened the history reads it
        // like any picker result.
        nav.currentBackStackEntry?.savedStateHandle?.set(
            "pickerResult",
            Json.encodeToString(PickerResult.serializer(), PickerResult("note_restore", saveId)),
        )
    }

    /** Hand [result] to the previous entry under "pickerResult", then go back. */
    fun finishPicker(result: PickerResult) {
        dismissInput()
        // Set before popping, because this entry becomes current once the picker is gone; without
        // a previous entry the result is dropped but the pop still runs.
        nav.previousBackStackEntry?.savedStateHandle?.set(
            "pickerResult",
            Json.encodeToString(PickerResult.serializer(), result),
        )
        nav.popBackStack()
    }
}
