/*
 * Enumerates the four kinds of rows a task list shows.
 */
package com.calbevex.iplan.feature.todo

internal enum class TaskListContentType { Gap, Header, Task, TaskWithSubtasks }
