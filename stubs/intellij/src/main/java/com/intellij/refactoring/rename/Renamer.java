// Stand-in for the IntelliJ Platform: one way to rename what is at the caret (Java, so Kotlin may read presentableText).
package com.intellij.refactoring.rename;

public interface Renamer {
    String getPresentableText();

    void performRename();
}
