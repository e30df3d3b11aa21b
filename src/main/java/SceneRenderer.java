/*
 * Renders an M3G World that acts as the root scene node, and keeps three growable lists: scene
 * objects, sprite sequences and animation tracks. Each add ignores an object already in its list,
 * and each remove closes the gap so the order is kept. update moves each sprite sequence on by
 * deltaTime, restarts looping animation tracks and then animates the world at the scene's elapsed
 * time. render binds Graphics3D to the given Graphics, clipped to the camera's viewport, draws the
 * world and restores the earlier clip. setAmbient adds, recolors or removes one ambient light in
 * the world.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.World;

public class SceneRenderer extends SceneNode {

	public Graphics3D renderer;
	public World world;

	public SceneObject[] nodes;
	public int nodeCount;
	public SpriteObject[] sequences;
	public int sequenceCount;
	public ItemSprite[] tracks;
	public int trackCount;
	public SceneNode layer;
	public Light light;

	/*
	 *
	 * Constructors
	 *
	 */

	public SceneRenderer( AssetCache scene ) {

		super( scene );

		renderer = Graphics3D.getInstance();

		nodes = new SceneObject[0];
		sequences = new SpriteObject[0];
		tracks = new ItemSprite[0];

		layer = new SceneNode( scene );

		world = new World();
		// group and node both point at the world, so this node's children are added to the World.
		group = world;
		node = group;

		Background background = new Background();
		// Only depth is cleared, so 2D content already drawn in the Graphics stays behind the 3D
		// scene.
		background.setDepthClearEnable( true );
		background.setColorClearEnable( false );

		world.setBackground( background );
		world.addChild( layer.node );
	}

	public void update( int deltaTime ) {
	
		for ( int i = 0; i < sequenceCount; ++i ) {
	
			SpriteObject sequence = sequences[i];
	
			// A frameDuration of 0 marks a sequence that does not advance.
			if ( sequence.frameDuration != 0 ) {
	
				sequence.frameTime += deltaTime;

				// The step is taken only when the time is strictly greater, and the overshoot is
				// carried over: with a duration of 100, a frameTime of 90 plus a delta of 30 gives
				// 120, so the frame advances and 20 remains.
				if ( sequence.frameTime > sequence.frameDuration ) {
	
					sequence.frameTime -= sequence.frameDuration;

					// -1 loops forward through all frames; any other target is approached one
					// frame per step, and once the target is reached a sequence marked
					// disposeWhenDone is disposed.
					if ( sequence.targetFrame == -1 ) {

						if ( ++sequence.frame >= sequence.spriteData.frameCount ) {
	
							if ( sequence.disposeWhenDone ) {

								sequence.dispose();

								// Skips updateCrop for a disposed sequence.
								continue;
							}

							sequence.frame = 0;
						}
					}
					else if ( sequence.targetFrame < sequence.frame )
						--sequence.frame;
					else if ( sequence.targetFrame > sequence.frame )
						++sequence.frame;
					else if ( sequence.disposeWhenDone ) {
						
						sequence.dispose();

						continue;
					}

					sequence.updateCrop();
				}
			}
		}

		{
			int time = scene.elapsedTime;

			for ( int i = 0; i < trackCount; ++i ) {
		
				ItemSprite track = tracks[i];
		
				if ( track.activeIndex != -1 ) {

					final AnimationController animationController = track.controllers[track.activeIndex];

					// Restarts once time reaches lastTime plus the controller's active interval
					// start: with a start of 500 and lastTime 1000, the restart comes at 1500 or
					// later.
					if ( track.looping && time >= track.lastTime + animationController.getActiveIntervalStart() ) {

						// Maps the current world time to position 0 of the animation.
						animationController.setPosition( 0.0f, time );
						track.lastTime = time;
					}
				}
			}

			world.animate( time );
		}
	}

	public final void addMember( SceneObject node ) {

		int i = 0;

		while ( i < nodeCount && nodes[i] != node )
			++i;
	
		if ( i == nodeCount ) {

			// The array grows by exactly one slot whenever it is full.
			if ( nodes.length < nodeCount + 1 ) {
				final SceneObject[] newNodes = new SceneObject[nodeCount + 1];
				System.arraycopy( nodes, 0, newNodes, 0, nodes.length );
				nodes = newNodes;
			}

			nodes[nodeCount] = node;
			++nodeCount;
		}
	}

	public final SceneObject getNode( int i ) {

		return nodes[i];
	}

	public final void removeMember( SceneObject node ) {

		int i = 0;
	
		while ( i < nodeCount && nodes[i] != node )
			++i;
	
		if ( i != nodeCount ) {

			nodes[i] = null;

			// Shifts the tail left over the gap, and the line below clears the slot left at the
			// end.
			System.arraycopy( nodes, i + 1, nodes, i, nodeCount - (i + 1) );

			--nodeCount;
		
			nodes[nodeCount] = null;
		}
	}

	public final void setAmbient( int color ) {

		// Any color of 0 or below, including values with the top bit set, removes the light.
		if ( color > 0 ) {

			if ( light == null ) {
		
				light = new Light();
				light.setMode( Light.AMBIENT );
				world.addChild( light );
			}

			light.setColor( color );
		}
		else if ( light != null ) {

			world.removeChild( light );
			light = null;
		}
	}

	public final void render( Graphics g, Camera camera ) {

		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();

		g.setClip( camera.viewLeft, camera.viewTop, camera.viewWidth, camera.viewHeight );

		// Elements 3, 7 and 11 form the translation column of a row-major 4x4 matrix, so the layer
		// follows the camera; this happens only when the layer has children.
		if ( layer.childCount > 0 && camera.matrix != null )
			layer.node.setTranslation( camera.matrix[3], camera.matrix[7], camera.matrix[11] );

		try {

			renderer.bindTarget( g );
			renderer.render( world );
	
		} finally {

			// releaseTarget runs even when rendering throws, and the caller's clip is restored
			// after that.
			renderer.releaseTarget();
		}

		g.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	public final void addSequence( SpriteObject sequence ) {

		int i = 0;

		while ( i < sequenceCount && sequences[i] != sequence )
			++i;

		if ( i == sequenceCount ) {

			if ( sequences.length < sequenceCount + 1 ) {

				final SpriteObject[] newSequences = new SpriteObject[sequenceCount + 1];
				System.arraycopy( sequences, 0, newSequences, 0, sequences.length );
				sequences = newSequences;
			}

			sequences[sequenceCount] = sequence;
			++sequenceCount;
		}
	}

	public final void removeSequence( SpriteObject sequence ) {

		int i = 0;
	
		while ( i < sequenceCount && sequences[i] != sequence )
			++i;

		if ( i != sequenceCount ) {

			sequences[i] = null;

			System.arraycopy( sequences, i + 1, sequences, i, sequenceCount - (i + 1) );
			--sequenceCount;
			sequences[sequenceCount] = null;
		}
	}

	public final void addTrack( ItemSprite track ) {

		int i = 0;

		while ( i < trackCount && tracks[i] != track )
			++i;

		if ( i == trackCount ) {

			if ( tracks.length < trackCount + 1 ) {

				final ItemSprite[] newTracks = new ItemSprite[trackCount + 1];
				System.arraycopy( tracks, 0, newTracks, 0, tracks.length );
				tracks = newTracks;
			}

			tracks[trackCount] = track;
			++trackCount;
		}
	}

	public final void removeTrack( ItemSprite track ) {

		int i = 0;
	
		while ( i < trackCount && tracks[i] != track )
			++i;

		if ( i != trackCount ) {

			tracks[i] = null;

			System.arraycopy( tracks, i + 1, tracks, i, trackCount - (i + 1) );
			--trackCount;
			tracks[trackCount] = null;
		}
	}
}
