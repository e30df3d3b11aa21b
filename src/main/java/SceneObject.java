/*
 * Wraps an M3G Node and keeps its own copy of the node's position, rotation and scale in 16.16
 * fixed point, converting each value to float when it is pushed to the node. Each setter writes
 * both the node and the stored copy, so node must be set before any of them is called. dispose
 * detaches the object from its parent SceneNode and then from the AssetCache.
 */
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public class SceneObject {

	public Node node;
	public AssetCache scene;
	public SceneNode parent;
	public Vec3 translation = new Vec3();
	public Matrix3 rotation = new Matrix3();
	/**
	 * 65536 is 1.0 in 16.16, so the default scale is one on all three axes.
	 */
	public Vec3 scale = new Vec3( 65536, 65536, 65536 );

	/**
	 * -1 sets every bit, the M3G value for a node that is in all scopes.
	 */
	public int scope;

	public int flags;

	public SceneObject( AssetCache scene ) {

		this.scene = scene;

		scope = -1;
	}

	
	public final boolean hasFlag( int flag ) {
	
		// True when any bit of flag is also set in flags.
		return ( ( flags & flag ) > 0 );
	}

	
	public void dispose() {
	
		if ( parent != null )
			parent.removeChild( this );
		
		scene.removeFromScene( this );
	}

	public void setParent( SceneNode parent ) {
	
		this.parent = parent;
	}
	
	public void setPosition( Vec3 position ) {
		
		float x = toFloat( position.x );
		float y = toFloat( position.y );
		float z = toFloat( position.z );

		node.setTranslation( x, y, z );

		translation.set( position );
	}

	public void setPositionFixed( int x, int y, int z ) {
		
		float fx = toFloat( x );
		float fy = toFloat( y );
		float fz = toFloat( z );

		node.setTranslation( fx, fy, fz );

		translation.set( x, y, z );
	}

	public Transform transform;
	public float[] matrix;

	/**
	 * The Transform and its 16-float array are allocated on first use and reused after that.
	 */
	public final void setRotation( Matrix3 rotation ) {
	
		this.rotation.copyFrom( rotation );
	
		if ( transform == null ) {
		
			transform = new Transform();
			matrix = new float[16];
			// matrix[15] stays 1 and the other translation and bottom-row cells stay 0, so only
			// the 3x3 rotation is written on each call.
			matrix[15] = 1.0f;
		}

		/* 3x3 rotation goes into the upper-left part of a 4x4 matrix */
		matrix[0] = toFloat( this.rotation.getElement( 0, 0 ) );
		// Element (a, b) goes to matrix[a * 4 + b], the row-major order that Transform.set reads.
		matrix[4] = toFloat( this.rotation.getElement( 1, 0 ) );
		matrix[8] = toFloat( this.rotation.getElement( 2, 0 ) );

		matrix[1] = toFloat( this.rotation.getElement( 0, 1 ) );
		matrix[5] = toFloat( this.rotation.getElement( 1, 1 ) );
		matrix[9] = toFloat( this.rotation.getElement( 2, 1 ) );

		matrix[2] = toFloat( this.rotation.getElement( 0, 2 ) );
		matrix[6] = toFloat( this.rotation.getElement( 1, 2 ) );
		matrix[10] = toFloat( this.rotation.getElement( 2, 2 ) );
		
		transform.set( matrix );
		node.setTransform( transform );
	}


	public final void setScale( int x, int y, int z ) {
		
		float fx = toFloat( x );
		float fy = toFloat( y );
		float fz = toFloat( z );
		
		node.setScale( fx, fy, fz );

		scale.set( x, y, z );
	}

	public final void setScope( int scope ) {
	
		this.scope = scope;
		node.setScope( this.scope );
	}
 
	/* converts a 16.16 fixed point value to float */
	public static float toFloat( int fixedPoint ) {

		// For example, 98304 gives 1.5, and -32768 gives -0.5.
		return fixedPoint / 65536.0f;
	}
}
