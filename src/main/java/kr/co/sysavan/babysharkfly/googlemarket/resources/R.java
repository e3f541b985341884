package kr.co.sysavan.babysharkfly.googlemarket.resources;

public final class R
{
	private R()
	{
	}

	public static final class drawable
	{
		public static final int app_small_icon = 0x7f07005f;

		private drawable()
		{
		}
	}
}
