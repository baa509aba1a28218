/*
 * Maps a user boost level to a gain value and saves both through SessionManager. It then makes the
 * shared EqualizerEffects pick up the change by having it reload its settings. One controller is
 * kept in a static field; BoostFactory.obtain creates it on first use and returns that same object
 * afterwards.
 */
package evbetra.app.speakerlouder90.mediacontrol;

import android.util.Log;

import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BoostController {
   private final SessionManager sessionManager;
   private final EqualizerEffects audioEffects;
   public static final BoostFactory factory = new BoostFactory(null);
   private static BoostController instance;

   public static BoostController getInstance() {
      return instance;
   }

   public static void setInstance(BoostController controller) {
      instance = controller;
   }

   private BoostController(EqualizerEffects audioEffects, SessionManager sessionManager) {
      this.audioEffects = audioEffects;
      this.sessionManager = sessionManager;
   }

   public BoostController(EqualizerEffects audioEffects, SessionManager sessionManager, DefaultConstructorMarker marker) {
      this(audioEffects, sessionManager);
   }

   /**
    * Multiplies before dividing, so integer truncation happens last: level 50 gives 50 * 1500 / 50
    * = 1500, and level 1 gives 30.
    */
   private final int toGain(int level) {
      return level * 1500 / 50;
   }

   private final int logError(String message, Exception e) {
      return Log.e(BoostController.class.getSimpleName(), message, e);
   }

   // Default-argument bridge: bit 2 of the mask leaves the exception out
   static int logErrorWithDefaults(BoostController controller, String message, Exception e, int mask, Object marker) {
      if ((mask & 2) != 0) {
         e = null;
      }

      return controller.logError(message, e);
   }

   /**
    * Writes the gain under boost2 and the raw level under boostVAlue. The direct assignment to
    * boostLevel is then replaced by loadSettings, which uses boost2 only while booster_state is
    * true and otherwise sets 0.
    */
   public final void setBoost(int boost) {
      logError("UpdateSystemBoost " + boost, null);
      this.audioEffects.boostLevel = this.toGain(boost);
      this.sessionManager.putInt("boost2", this.audioEffects.boostLevel);
      this.sessionManager.putInt("boostVAlue", boost);
      this.audioEffects.loadSettings(this.sessionManager);
   }

   /**
    * Returns the raw level saved by setBoost, not the converted gain.
    */
   public final int getBoost() {
      int b = SessionManager.getIntWithDefaults(this.sessionManager, "boostVAlue", 0, 2, null);
      logError("Boost Value " + b, null);
      return b;
   }

   public static final class BoostFactory {
      private BoostFactory() {
      }

      public BoostFactory(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * The arguments only matter on the first call; later calls return the existing controller
       * with its original effects and session manager.
       */
      public final BoostController obtain(EqualizerEffects settings, SessionManager sessionManager) {
         Intrinsics.checkNotNullParameter(settings, "settings");
         Intrinsics.checkNotNullParameter(sessionManager, "sessionManager");
         if (BoostController.getInstance() == null) {
            BoostController.setInstance(new BoostController(settings, sessionManager, null));
         }

         BoostController controller = BoostController.getInstance();
         Intrinsics.checkNotNull(controller);

         return controller;
      }
   }
}
