// Stand-in for a renamed success action (app/detection/MultiAdapter's future callback runs it): a Runnable.
package app.tasks

typealias SuccessAction = java.lang.Runnable
