package kd.eafc.collect.filecenter.bo;

/**
 * Body of the directory tree view request: the root folder paths to show.
 */
public class Dir {

	/**
	 * 根目录路径
	 */
	private String[] rootFoldPath;

	public String[] getRootFoldPath() {
		return rootFoldPath;
	}

	public void setRootFoldPath(String[] rootFoldPath) {
		this.rootFoldPath = rootFoldPath;
	}
}
