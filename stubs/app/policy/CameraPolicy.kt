// Stand-in for a renamed camera policy (app/effects/LazyFactory kind 1 hands it to the component builder).
package app.policy

class CameraPolicy
