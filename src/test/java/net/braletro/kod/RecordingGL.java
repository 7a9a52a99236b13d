package net.braletro.kod;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import net.braletro.kod.stub.StandInGL;

/** The stand-in GL, recording each call's name and arguments; it can refuse to make textures. */
class RecordingGL {
	final List<String> names = new ArrayList<String>();
	final List<Object[]> args = new ArrayList<Object[]>();
	final GL11 gl;

	RecordingGL(boolean vbo, final boolean noTextures) {
		final GL11 base = StandInGL.create(vbo);
		gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class },
				(p, m, a) -> {
					names.add(m.getName());
					args.add(a);
					return noTextures && m.getName().equals("glGenTextures") ? null : m.invoke(base, a);
				});
	}

	long count(String name) {
		return names.stream().filter(name::equals).count();
	}

	/** Arguments of the last call of that name. */
	Object[] last(String name) {
		return args.get(names.lastIndexOf(name));
	}
}
