class particle {

  public float x, y;
  public int typ;
  public int index;
  public float xf, yf;
  public int life;
  
  // advances the particle by its velocity and uses up one tick of its lifespan
  public void move() {
    x += xf;
    y += yf;
    // Not clamped, so life drops below zero if move keeps being called.
    life--;
  }


}
