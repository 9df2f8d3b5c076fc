package fr.jalvolio.swordswithoutmaster;

public final class R {

   private R() {
   }

   public static final class drawable {

      private drawable() {
      }

      public static int launcher_cover = 0x7f010000;
   }
}
