// Stand-in for the IntelliJ Platform: the kinds of notification.
package com.intellij.notification

enum class NotificationType { INFORMATION, WARNING, ERROR }
