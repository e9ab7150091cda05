// Stand-in for CameraX's capture processing input under the renamed package; no registry serves CameraX.
package imaging

import packets.Packet

class ProcessingInput(val packet: Packet, val jpegQuality: Int)
