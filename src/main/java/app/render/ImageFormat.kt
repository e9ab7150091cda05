package app.render

/** The backend the detector asks for; GPU runs on the CPU with four threads, NNAPI falls back to the CPU. */
enum class ImageFormat { CPU, GPU, NNAPI }
