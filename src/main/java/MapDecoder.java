import javax.microedition.lcdui.Image;

/**
 * 地图解码器
 *
 */
public final class MapDecoder {

	private byte originX;//顶点横坐标
	private byte originY;//顶点纵坐标
	private byte width;//横向总格数
	private byte height;//纵向总格数
	private byte imageCount;//地图素材个数
	byte[] auxData;//辅助数据，每个素材一个字节
	Image[] images;//地图素材图片

	private GameRoot context;
		
	public MapDecoder(GameRoot context) {
		this.context = context;
	}

	/**
	 * 解码数据，返回地图素材ID
	 */
	final byte[][] decode(byte[] data, int width, int height) {
		byte[][] id = null;
		byte dataflag1 = -1;
		//7个字节，依次是顶点横纵坐标，横向纵向总格数，两个跳过的字节，地图素材个数
		try {
			// The header is read through the shared game.readPos, so this decoder advances the
			// cursor that later readers of the same buffer rely on.
			originX = data[ this.context.game.readPos++];
			originY = data[ this.context.game.readPos++];
			this.width = data[ this.context.game.readPos++];
			this.height = data[this.context.game.readPos++];
			this.context.game.readPos+=2;
			
			this.imageCount = data[ this.context.game.readPos++];	
			byte length = this.imageCount;	
			byte[] png = data;
			int offefPNG = this.context.game.readPos;//图片偏移
			byte imageId;
			byte loadNum = length;
			//图片合片的需要信息
			Image src = null;
			Image[] imgs = new Image[loadNum];
			byte[] infoNum = new byte[3];
			// Each image's record is spread over three tables laid out one after another, loadNum
			// bytes apart: sheet index, x and y.
			for (int i = 0; i < loadNum; i++) {
				//依次为是第几张大图片，在图片中的x和y坐标
				infoNum[0] = png[i+offefPNG+loadNum];				
				infoNum[1] = png[i+offefPNG+2*loadNum];
				infoNum[2] = png[i+offefPNG+3*loadNum];
				
				imageId = infoNum[0];
				// Sheets are loaded again only when the index changes from the previous image, so
				// images sharing a sheet should be adjacent to avoid repeated loads.
				if (imageId != dataflag1) {
					byte[] picData = this.context.game.readResource("pic.dat", imageId);
					src = Image.createImage(picData, 0, picData.length);//加载图片
					dataflag1 = infoNum[0];
				}

				imgs[i] = GameState.cropImage(src, infoNum[1], 16, 16, infoNum[2]);
			}
			this.images = imgs;
			
			//读取辅助信息
			this.auxData = new byte[imageCount];
			// Aux data is read at readPos without advancing it; the shift below skips four bytes
			// per image, for the header byte plus the three tables.
			for(int i=0;i<imageCount;i++){
				this.auxData[i] = data[i+this.context.game.readPos];
			}
			
			//解码帧数据
			id = new byte[width][height];								
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					id[i][j] = -1;
				}
			}
			if (imageCount == 0) {
				images = null;			
				return id;
			}
			this.context.game.readPos += (imageCount<<2);
			// Cells are filled row by row from the origin, so origin plus the header size must fit
			// inside the argument dimensions; otherwise the exception is printed and a partly
			// filled grid is returned.
			for (int j = originY; j < originY+this.height; j++) {
				for (int i = originX; i < originX+this.width; i++) {
					id[i][j] = data[this.context.game.readPos++];
				}
			}						
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return id;
	}

	
	
}
