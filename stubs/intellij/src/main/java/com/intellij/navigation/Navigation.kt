// Stand-in for the IntelliJ Platform: Go to Symbol's contributors and items.
package com.intellij.navigation

import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

interface ItemPresentation {
  val presentableText: String?
  val locationString: String?
}

interface NavigationItem : Navigatable {
  val name: String?
  val presentation: ItemPresentation?
}

/** The names to match against the pattern, then the items of each matching name. */
interface ChooseByNameContributor {
  fun getNames(project: Project, includeNonProjectItems: Boolean): Array<String>
  fun getItemsByName(name: String, pattern: String, project: Project, includeNonProjectItems: Boolean): Array<NavigationItem>
}
