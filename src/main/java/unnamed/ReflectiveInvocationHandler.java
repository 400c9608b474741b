/*
 * Forwards each proxy call to a WebViewAssetHandler. It loads the method's declaring interface
 * through WebViewAssetHandler's class loader, finds the method with the same name and parameter
 * types, and invokes it on the target. Exceptions thrown by the target are rethrown unwrapped, and
 * lookup failures become RuntimeException.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectiveInvocationHandler implements InvocationHandler {
   public final WebViewAssetHandler target;

   public ReflectiveInvocationHandler(WebViewAssetHandler target) {
      this.target = target;
   }

   @Override
   public boolean equals(Object other) {
      if (other == null) {
         return false;
      } else {
         // Equal to a handler with the same target instance, or to that target itself.
         return other instanceof ReflectiveInvocationHandler ? this.target == ((ReflectiveInvocationHandler)other).target : this.target == other;
      }
   }

   @Override
   public int hashCode() {
      return this.target.hashCode();
   }

   @Override
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      WebViewAssetHandler handler = this.target;
      ClassLoader classLoader = WebViewAssetHandler.class.getClassLoader();

      try {
         // Resolve the interface method through the target's class loader before invoking it.
         return Class.forName(method.getDeclaringClass().getName(), true, classLoader).getDeclaredMethod(method.getName(), method.getParameterTypes()).invoke(handler, args);
      } catch (InvocationTargetException e) {
         throw e.getTargetException();
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException("Reflection failed for method " + method, e);
      }
   }
}
