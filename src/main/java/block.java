/**
 * Holds a grid cell's coordinates, state and selection; construction sets position and state,
 * clearing selected to zero.
 */
class block {

	public int state,gridx,gridy,selected,swap;
	public float x,y;
	public double timer;
	public String letter;
  public block target;
	public int index;
  
  public block(int gridx, int gridy, int state) {
    this.gridx = gridx;
    this.gridy = gridy;
    this.state = state;
    this.selected = 0;
  }

}
