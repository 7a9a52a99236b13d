// Stand-in for the device's OpenGL ES (GL10 and GL11): no GPU runs here. Texture and buffer names
// come out consecutively from 1; glGetString answers a renderer name and an extension list, with
// vertex buffer objects or without; every other call does nothing.
package net.braletro.kod.stub;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class StandInGL {
	public static GL11 create(final boolean withVBO) {
		final int[] next = { 1 };
		return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class }, (proxy, m, args) -> {
					String name = m.getName();
					if (name.equals("glGenTextures") || name.equals("glGenBuffers")) {
						int[] ids = (int[]) args[1];
						for (int n = 0; n < (Integer) args[0]; n++)
							ids[(Integer) args[2] + n] = next[0]++;
					} else if (name.equals("glGetString")) {
						if ((Integer) args[0] == GL10.GL_EXTENSIONS)
							return "GL_OES_byte_coordinates GL_OES_fixed_point "
									+ (withVBO ? "GL_ARB_vertex_buffer_object " : "");
						return "StandIn GL";
					}
					Class<?> r = m.getReturnType();
					return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
				});
	}
}
