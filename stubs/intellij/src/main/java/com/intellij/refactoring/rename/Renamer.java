// Stand-in for the IntelliJ Platform: renamers (Java: presentableText works).
package com.intellij.refactoring.rename;

public interface Renamer {
  String getPresentableText();

  void performRename();
}
