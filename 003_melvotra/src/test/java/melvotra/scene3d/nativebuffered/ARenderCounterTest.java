package melvotra.scene3d.nativebuffered;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ARenderCounterTest {
	private final List<String> d_rendered = new ArrayList<String>();

	private final ARenderCounter d_counter = new ARenderCounter() {
		protected void forceRender(Viewport vp) {
			d_rendered.add(vp.x() + "," + vp.y() + "," + vp.w() + "," + vp.h());
		}

		protected Viewport getFullVP() {
			return new Viewport(0, 0, 10, 10);
		}
	};

	@Test
	public void pausedRequestsRenderOnceAtTheLastResume() {
		d_counter.render(new Viewport(1, 1, 2, 2));
		d_counter.pauseRender();
		d_counter.pauseRender();
		d_counter.render(new Viewport(1, 1, 2, 2));
		d_counter.resumeRender();
		assertEquals("[1,1,2,2]", d_rendered.toString());
		d_counter.render(new Viewport(3, 3, 2, 2));
		d_counter.resumeRender();
		// Two different requests while paused give one render of the whole surface.
		assertEquals("[1,1,2,2, 0,0,10,10]", d_rendered.toString());

		d_counter.pauseRender();
		d_counter.render();
		d_counter.resumeRender(false);
		d_counter.pauseRender();
		d_counter.resumeRender(true);
		assertEquals(2, d_rendered.size());
	}
}
