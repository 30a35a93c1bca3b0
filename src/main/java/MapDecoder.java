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
	byte[] blockFlags;//通行标志，每个素材一个字节，非0不可通行
	Image[] images;//地图素材图片

	private GameRoot engine;
		
	public MapDecoder(GameRoot engine) {
		this.engine = engine;
	}

	/**
	 * 解码数据，返回地图素材ID
	 */
	final byte[][] decode(byte[] data, int gridWidth, int gridHeight) {
		byte[][] cells = null;
		byte loadedSheet = -1;
		//7个字节，依次是顶点横纵坐标，横向纵向总格数，两个跳过的字节，地图素材个数
		try {
			// The header is read through the shared game.readPos, so this decoder advances the
			// cursor that later readers of the same buffer rely on.
			originX = data[ this.engine.game.readPos++];
			originY = data[ this.engine.game.readPos++];
			this.width = data[ this.engine.game.readPos++];
			this.height = data[this.engine.game.readPos++];
			this.engine.game.readPos+=2;
			
			this.imageCount = data[ this.engine.game.readPos++];	
			int tableStart = this.engine.game.readPos;//图片偏移
			byte sheetId;
			//图片合片的需要信息
			Image sheet = null;
			Image[] imgs = new Image[imageCount];
			byte[] tileInfo = new byte[3];
			// Each image's record is spread over three tables laid out one after another, imageCount
			// bytes apart: sheet index, x and y.
			for (int i = 0; i < imageCount; i++) {
				//依次为是第几张大图片，在图片中的x和y坐标
				tileInfo[0] = data[i+tableStart+imageCount];				
				tileInfo[1] = data[i+tableStart+2*imageCount];
				tileInfo[2] = data[i+tableStart+3*imageCount];
				
				sheetId = tileInfo[0];
				// Sheets are loaded again only when the index changes from the previous image, so
				// images sharing a sheet should be adjacent to avoid repeated loads.
				if (sheetId != loadedSheet) {
					byte[] picData = this.engine.game.readResource("pic.dat", sheetId);
					sheet = Image.createImage(picData, 0, picData.length);//加载图片
					loadedSheet = tileInfo[0];
				}

				imgs[i] = GameState.cropImage(sheet, tileInfo[1], 16, 16, tileInfo[2]);
			}
			this.images = imgs;
			
			//读取通行标志
			this.blockFlags = new byte[imageCount];
			// Block flags are read at readPos without advancing it; the shift below skips four bytes
			// per image, for the flag byte plus the three tables.
			for(int i=0;i<imageCount;i++){
				this.blockFlags[i] = data[i+this.engine.game.readPos];
			}
			
			//解码帧数据
			cells = new byte[gridWidth][gridHeight];								
			for (int i = 0; i < gridWidth; i++) {
				for (int j = 0; j < gridHeight; j++) {
					cells[i][j] = -1;
				}
			}
			if (imageCount == 0) {
				images = null;			
				return cells;
			}
			this.engine.game.readPos += (imageCount<<2);
			// Cells are filled row by row from the origin, so origin plus the header size must fit
			// inside the argument dimensions; otherwise the exception is printed and a partly
			// filled grid is returned.
			for (int j = originY; j < originY+this.height; j++) {
				for (int i = originX; i < originX+this.width; i++) {
					cells[i][j] = data[this.engine.game.readPos++];
				}
			}						
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return cells;
	}

	
	
}
