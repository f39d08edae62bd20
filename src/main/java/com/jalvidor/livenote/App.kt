/*
 * Hosts the app's screens in one NavHost: the home shelf, WebDAV settings, the project viewer and
 * the per-image editor. Route strings from Routes carry placeholders that are filled with
 * String.replace before navigate and read back from the back-stack entry's arguments. The viewer
 * and editor look up their project in the view model's projects flow on each recomposition, so
 * they follow later changes to it. An external project id arrives through a shared MutableState
 * and is consumed by an effect that runs after the graph is built.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.jalvidor.livenote.data.LiveNoteViewModel
import com.jalvidor.livenote.premium.PayAllInOneView
import com.jalvidor.livenote.sync.WebDavSettingsScreen

/**
 * The app's navigation over [Routes], starting at the home shelf. A project id put into
 * [intentProjectId] (MainActivity's project intent) opens that project in the viewer; an id that
 * names no project is dropped.
 */
@Composable
fun App(
    viewModel: LiveNoteViewModel,
    intentProjectId: MutableState<String?> = remember { mutableStateOf(null) },
) {
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = Routes.Home) {
        composable(Routes.Home) {
            HomeView(
                viewModel = viewModel,
                navController = navController,
                onOpenWebDavSettings = { navController.navigate(Routes.WebDavSettings) },
            )
        }
        composable(Routes.WebDavSettings) {
            WebDavSettingsScreen(viewModel = viewModel, onBack = { navController.popBackStack() })
        }
        // projectId comes from the {projectId} placeholder. No navArgument is declared for it, so
        // it is read as a string.
        composable(Routes.Viewer) { entry ->
            val projectId = entry.arguments?.getString("projectId")
            val projects by viewModel.projects.collectAsState()
            // Because the list is collected here, a project that loads after the route opens, or
            // changes while shown, recomposes the viewer with the current model. While no project
            // matches, the route draws nothing.
            val project = projects.find { it.id == projectId }
            if (project != null) {
                ViewerScreen(
                    viewModel = viewModel,
                    liveNoteModel = project,
                    onBack = { navController.popBackStack() },
                    onEditImage = { _, idx ->
                        navController.navigate(
                            Routes.ImageEdit.replace("{projectId}", project.id).replace("{imageIndex}", "$idx")
                        )
                    },
                )
                // The home list composes the premium sheet under its own viewer; this route shows
                // no list, so the viewer's unlock button needs the sheet here.
                PayAllInOneView()
            }
        }
        // Only imageIndex is declared, as IntType, so the "3" that onEditImage writes into the
        // route is parsed back to the integer 3.
        composable(
            Routes.ImageEdit,
            arguments = listOf(navArgument("imageIndex") { type = NavType.IntType }),
        ) { entry ->
            val projectId = entry.arguments?.getString("projectId") ?: return@composable
            // An absent index reads as 0.
            val imageIndex = entry.arguments?.getInt("imageIndex") ?: 0
            ImageEditScreen(
                viewModel = viewModel,
                projectId = projectId,
                imageIndex = imageIndex,
                onBack = { navController.popBackStack() },
            )
        }
    }

    // Keyed on the id value. Clearing it at once means the same id sent again later changes the
    // key from null back to that id and reruns the effect. The rerun caused by the clearing finds
    // null and returns. Effects run after this composition, so the NavHost graph already exists
    // when navigate is called.
    LaunchedEffect(intentProjectId.value) {
        val projectId = intentProjectId.value ?: return@LaunchedEffect
        intentProjectId.value = null
        if (viewModel.getProject(projectId) != null) {
            navController.navigate(Routes.Viewer.replace("{projectId}", projectId))
        }
    }
}
