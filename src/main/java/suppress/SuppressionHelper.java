/*
 * Adds a suppressed exception to a Throwable by reflection, using a Method that the nested
 * SuppressedMethods holder looks up once, and does nothing when that lookup found no match.
 * createStrategy returns a new FallbackThreadLocalRandom on each call.
 */
package suppress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;

import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

import kotlin.jvm.internal.Intrinsics;

public class SuppressionHelper {
   public void addSuppressed(Throwable cause, Throwable exception) {
      Intrinsics.checkNotNullParameter(cause, "cause");
      Intrinsics.checkNotNullParameter(exception, "exception");
      Method method = SuppressedMethods.addSuppressedMethod;
      // A null method means no matching addSuppressed was found, so the call is skipped without
      // any error.
      if (method != null) {
         try {
            method.invoke(cause, exception);
         } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures are rethrown as they are; an InvocationTargetException is not
            // unwrapped to the exception that addSuppressed threw.
            throw SuppressionHelper.<RuntimeException>sneakyThrow(e);
         }
      }

   }

   public Random createStrategy() {
      return new FallbackThreadLocalRandom();
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static final class SuppressedMethods {
      public static final Method addSuppressedMethod;
      public static final Method getSuppressedMethod;
      public static final SuppressionHelper.SuppressedMethods INSTANCE = new SuppressionHelper.SuppressedMethods();

      static {
         // These lookups run once, when the holder class is first initialized by a read of one of
         // its fields.
         Method[] throwableMethods = Throwable.class.getMethods();
         Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");

         // addSuppressed taking a single Throwable
         Method found = null;
         for (Method method : throwableMethods) {
            if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
               Class[] parameterTypes = method.getParameterTypes();
               Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
               // singleOrNull yields null for zero or several parameters, so only the overload
               // taking exactly one Throwable matches.
               if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                  found = method;
                  break;
               }
            }
         }

         addSuppressedMethod = found;

         found = null;
         // getSuppressed is matched by name alone, and the first method found is taken whatever
         // its parameters.
         for (Method method : throwableMethods) {
            if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
               found = method;
               break;
            }
         }

         getSuppressedMethod = found;
      }

      private SuppressedMethods() {
      }
   }
}
